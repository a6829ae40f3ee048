/*
 * Draws a full-width save button whose look and clickability follow the live flag: when live it
 * gets an accent glow, gradient fill, fading white border, the sheen from the given State and a
 * click handler; otherwise it is a flat muted box that ignores taps.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxAccentDeep
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBrandInk
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt

// Full-width save button: glowing, sheened and clickable only while live.
@Composable
private fun SaveButton(label: String, live: Boolean, sheen: State<Float>, onClick: () -> Unit) {
    // One shape feeds shadow, clip and border, so the glow, fill and outline share the same
    // corners.
    val shape = RoundedCornerShape(14.dp)
    // Both branches build on this base, so width and the 54 dp minimum height stay fixed when live
    // toggles.
    val base = Modifier.fillMaxWidth().heightIn(min = 54.dp)
    val modifier = if (live) {
        // Shadow comes before clip, with clip false, so the glow spreads outside the rounded edge.
        base.shadow(14.dp, shape, clip = false, ambientColor = fxAccent, spotColor = fxAccent)
            .clip(shape)
            .background(
                Brush.linearGradient(listOf(Color(0xFF34D873), fxAccent, fxAccentDeep)),
            )
            .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.45f), Color.White.copy(alpha = 0.05f))), shape)
            .kavixSheen(sheen)
            .clickable(onClick = onClick)
    } else {
        // There is no clickable here, so taps do nothing while not live.
        base.clip(shape).background(fxSurfaceAlt).border(1.dp, fxBorder, shape)
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Text colour follows the same flag: brand ink on the accent fill, muted on the dim
        // surface.
        Text(label, color = if (live) fxBrandInk else fxMuted, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}
