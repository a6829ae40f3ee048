package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

// This file holds part of the order-ticket screen: two small composables, one
// stepper button that shows a glyph and one side button that shows a label
// and a price, both drawn with the MT5 colour set.

/** Small square stepper button (38dp) showing a glyph. */
@Composable
private fun Stepper(glyph: String, onClick: () -> Unit) {
    val c = mt5
    // The 38dp size comes first, so the whole square is filled and tappable, with the glyph
    // centred.
    Box(
        Modifier
            .size(38.dp)
            .background(c.surfaceAlt)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(glyph, color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

/** Side button filled with the tint when enabled, with a label and the price rendered inside. */
@Composable
private fun SideButton(
    label: String, price: String, tint: Color, enabled: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    val c = mt5
    // Background and click come before the padding, so the fill and the tappable area both cover
    // the 12dp vertical padding. When disabled, the fill drops to surfaceAlt and taps are ignored.
    Column(
        modifier
            .background(if (enabled) tint else c.surfaceAlt)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Label and price share one colour rule, so a disabled button greys both with dim instead
        // of onAccentFill.
        Text(label, color = if (enabled) c.onAccentFill else c.dim,
            fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Text(price, color = if (enabled) c.onAccentFill else c.dim,
            fontSize = 16.5.sp, fontWeight = FontWeight.Bold,
            fontFamily = interFamily, style = KavixType.tabular)
    }
}
