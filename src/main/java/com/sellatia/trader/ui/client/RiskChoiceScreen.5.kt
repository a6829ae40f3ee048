/*
 * Builds the header row of a selectable card. The `selected` and `allowed` flags together choose
 * the badge gradient, border, icon and text colours. When `allowed` is false, the normal icon is
 * swapped for a lock and the title is dimmed.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.KavixType

// A card header composable that draws a status badge with an icon beside a title and subtitle,
// followed by a trailing slot.
@Composable
private fun CardHead(
    key: String,
    title: String,
    subtitle: String,
    selected: Boolean,
    allowed: Boolean,
    trailing: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When selected, the fill is the Brand.Light to Brand.Green gradient whatever `allowed`
        // is. Otherwise it fades from alpha 0.14 to 0.06 of fxAccent (allowed) or fxMuted (not
        // allowed). The border alpha drops to 0 when selected, so no outline shows over the solid
        // gradient.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(
                    Brush.linearGradient(
                        if (selected) listOf(Brand.Light, Brand.Green)
                        else listOf(if (allowed) fxAccent.copy(alpha = 0.14f) else fxMuted.copy(alpha = 0.14f), if (allowed) fxAccent.copy(alpha = 0.06f) else fxMuted.copy(alpha = 0.06f))
                    )
                )
                .border(1.dp, if (allowed) fxAccent.copy(alpha = if (selected) 0f else 0.35f) else fxMuted.copy(alpha = if (selected) 0f else 0.35f), RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A selected but disallowed card shows the lock tinted Brand.Ink. The null
            // contentDescription leaves the icon unnamed for accessibility services.
            Icon(
                imageVector = if (allowed) iconFor(key) else Icons.Rounded.Lock,
                contentDescription = null,
                tint = if (selected) Brand.Ink else if (allowed) fxAccent else fxMuted,
                modifier = Modifier.size(24.dp)
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all remaining width, which pushes `trailing` to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            // The explicit size and weight take precedence over the matching values in
            // KavixType.H3.
            Text(title, color = if (allowed) fxText else fxMuted, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, style = KavixType.H3)
            Text(subtitle, color = fxMuted, fontSize = 14.sp, lineHeight = 19.sp)
        }
        // The slot keeps its own size, vertically centred by the row.
        trailing()
    }
}
