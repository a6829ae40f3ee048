package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.core.Fmt

/**
 * Both confirmation states belong to the caller and are written directly from here, so the
 * caller's readers recompose on every toggle or keystroke.
 */
internal class ActivationSheetItem(
    private val extended: Boolean,
    private val tint: Color,
    private val acknowledged: MutableState<Boolean>,
    private val typed: MutableState<String>,
) {
    // Content of the lazy list item; the scope itself is not used.
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(modifier = androidx.compose.ui.Modifier) {
            // Confirmation 1
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { acknowledged.value = !acknowledged.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clipping comes before the background so the tint fill keeps the rounded corners
                // drawn by the border.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (acknowledged.value) tint else Color.Transparent)
                        .border(1.dp, if (acknowledged.value) tint else fxBorder, RoundedCornerShape(7.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check is drawn in the background colour so it stands out against the
                    // tint fill. It has no content description because the sentence beside it
                    // carries the meaning.
                    if (acknowledged.value) Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = fxBackground)
                }
                // The two leading spaces are the only gap between the box and the text.
                Text(
                    "  I understand I can lose the capital I allocate, and that I control the limits above.",
                    color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp,
                )
            }

            // Confirmation 2 — only for the extended mandate
            if (extended) {
                Spacer(Modifier.height(12.dp))
                // The percentage here is the fixed value 2.0, not read from the mandate.
                Text(
                    "This mandate risks more than ${Fmt.decimals(2.0, 0)}% per trade. Type ACTIVATE to confirm.",
                    color = fxGold, fontSize = 13.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Each edit is stored exactly as typed, with no trimming or case change. Nothing
                // here compares it with ACTIVATE.
                OutlinedTextField(
                    value = typed.value,
                    onValueChange = { typed.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("ACTIVATE", color = fxMuted) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    textStyle = TextStyle(color = fxText, fontSize = 15.5.sp, fontFamily = interFamily, fontFeatureSettings = "tnum"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = fxSurface, unfocusedContainerColor = fxSurface,
                        cursorColor = tint, focusedBorderColor = tint, unfocusedBorderColor = fxBorder,
                    ),
                )
            }
        }
    }
}
