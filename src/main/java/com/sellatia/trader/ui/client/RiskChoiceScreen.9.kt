/*
 * Draws one settings row for the weekly profit lock. It keeps no state of its own: it only reports
 * the requested value through onChange, so the caller must pass the new value back as on before
 * the switch and the text change.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

// Profit lock toggle: a switch plus a title and an explanation of the current state.
// Tapping anywhere on the row flips the setting as well.
@Composable
private fun LockProfitRow(on: Boolean, onChange: (Boolean) -> Unit) {
    // The 16 dp shape is handed to kavixGlass, which comes before clickable and padding in the
    // modifier chain.
    val shape = RoundedCornerShape(16.dp)
    // Because clickable comes before padding, the 14 dp inset lies inside the tap target. The row
    // click sends !on, so false becomes true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .kavixGlass(shape, false)
            .clickable { onChange(!on) }
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The switch forwards its own new value through the same onChange, so both tap paths
        // produce the same toggle.
        Switch(
            checked = on,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = fxAccent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = fxSurfaceAlt,
                uncheckedBorderColor = fxBorder,
            ),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width left after the switch and the 12 dp spacer, so
        // long text wraps instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                "Lock profit after the weekly goal",
                color = fxText,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // The text is picked from on at each recomposition. The 20 sp line height keeps the
            // wrapped lines evenly spaced.
            Text(
                if (on) "On: once the weekly goal is reached, KAVIX opens no new trades until next week."
                else "Off (KAVIX default): the goal is a marker only \u2014 KAVIX keeps trading within your limits.",
                color = fxMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
