/*
 * Draws one compact card for a stop level: a rounded glass column holding a header row, a bold
 * value in the caller's colour, and a muted sub-line. The goal flag switches on three linked cues
 * together: an accent border, a target icon and an accent header colour. The caller's modifier
 * sets the card's size and placement.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxMuted

// A stop-level chip with a glass backdrop, an optional accent border and icon, and a label, value and sub-line.
@Composable
private fun StopChip(label: String, value: String, sub: String, tone: Color, goal: Boolean, modifier: Modifier) {
    val shape = RoundedCornerShape(14.dp)   // corners
    // The glass and border come before the padding in the chain, so they cover the whole card
    // while the padding only insets the content.
    Column(
        modifier = modifier
            .kavixGlass(shape, false)
            .then(
                if (goal) Modifier.border(1.dp, fxAccent.copy(alpha = 0.45f), shape)   // border
                else Modifier
            )
            .padding(horizontal = 10.dp, vertical = 10.dp),   // padding
        verticalArrangement = Arrangement.spacedBy(3.dp),   // gap between children
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) { // arranges children in a row (left to right)
            // The icon and its 4.dp gap appear only on the goal card, beside the accent-coloured
            // label.
            if (goal) { // goal level
                Icon(Icons.Outlined.TrackChanges, null, Modifier.size(13.dp), tint = fxAccent)
                Spacer(Modifier.width(4.dp))
            }
            // The label is uppercased and kept to one line, so the header height stays the same.
            Text(label.uppercase(), color = if (goal) fxAccent else fxMuted, maxLines = 1, style = KavixType.micro)
        }
        Text(value, color = tone, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, style = KavixType.tabular)
        // With no maxLines, a long sub-line wraps onto more lines, and the card grows taller.
        Text(sub, color = fxMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}
