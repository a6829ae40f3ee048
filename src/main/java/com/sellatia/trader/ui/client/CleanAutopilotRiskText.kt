/*
 * Renders the risk section footer: a wide button that hands control to the caller's onOpenRisk
 * callback, followed by muted explanatory text about limits, pausing and the emergency stop.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.fxMuted

internal class CleanAutopilotRiskText(
    private val onOpenRisk: () -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(section: ColumnScope) {
        // The button holds no state of its own; onOpenRisk alone decides what opens.
        WideButton("Change risk level", onOpenRisk)
        // The paragraph is fixed text and does not change with the current pack, agent or weekly
        // figures.
        Text(
            "Your money, your limits: change the risk level, pause Autopilot or press Emergency stop at any time. Each open trade shows its risk to the stop beside its target; a loss limit stops new trades for the day or week. Higher risk means bigger moves, both ways.",
            Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}
