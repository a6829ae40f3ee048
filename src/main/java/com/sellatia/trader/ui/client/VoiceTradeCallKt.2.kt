package com.sellatia.trader.ui.client

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val CallGreen = Color(0xFF00C85A)

// ─── Chip ────────────────────────────────────────────────────────────────────

@Composable
private fun Chip(label: String, onClick: () -> Unit) {
    // Modifier order matters: padding comes last, so the border and tap area enclose the padded
    // text. The 99.dp radius is beyond half the chip height, which gives a full pill shape.
    Text(
        text = label,
        color = CallGreen,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .border(1.dp, Color(0x5500C853), RoundedCornerShape(99.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
