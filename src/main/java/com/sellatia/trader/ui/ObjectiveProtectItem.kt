/*
 * Renders a lazy-list settings row that shows the objective's protect-after-daily-objective flag
 * and lets the user toggle it. The switch holds no state of its own. It reads the flag from the
 * objective passed in and reports each toggle through the callback, so the caller must supply an
 * updated objective before the switch moves.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.sellatia.trader.core.Objective

/** Protect-after-objective row: toggles whether the agent stops after the daily objective. */
private class ObjectiveProtectItem(
    private val objective: Objective,
    private val onProtect: (Boolean) -> Unit,
) {
    /**
     * Declared as an extension on LazyItemScope, so calling it needs that receiver, as supplied
     * inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        FxCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all the width the switch leaves. This keeps the
                // switch at the row's end and lets long text wrap instead of pushing the switch
                // off.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Stop after the daily objective", color = fxText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Once today's objective is met the agent stops opening new " +
                            "positions and manages what is already open.",
                        color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp,
                    )
                }
                // onCheckedChange passes onProtect the new checked value, which is the opposite of
                // the current flag.
                Switch(
                    checked = objective.protectAfterDailyObjective,
                    onCheckedChange = onProtect,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = fxBackground,
                        checkedTrackColor = fxBull,
                        uncheckedThumbColor = fxFaint,
                        uncheckedTrackColor = fxSurfaceAlt,
                        uncheckedBorderColor = fxBorder,
                    ),
                )
            }
        }
    }
}
