package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CallInk = Color(0xFFE8EDF5)

private fun armedValue(armed: MutableState<Boolean>): Boolean = armed.value

private fun setArmedValue(armed: MutableState<Boolean>, value: Boolean) {
    armed.value = value
}

// The draft card only confirms once it has been armed.
private fun confirmIfArmed(armed: MutableState<Boolean>, onConfirm: () -> Unit) {
    // armed is read at tap time, so a change made after composition still counts; a tap while
    // unarmed does nothing, and armed is never reset here.
    if (armedValue(armed)) onConfirm()
}

@Composable
private fun CallButton(
    label: String,
    bg: Color,
    modifier: Modifier = Modifier,
    ink: Color = CallInk,
    onClick: () -> Unit,
) {
    // background comes before clickable, so the press ripple draws over the fill. A 99.dp radius
    // exceeds half the 50.dp height, so both ends come out fully round.
    Box(
        modifier = modifier
            .height(50.dp)
            .background(bg, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
