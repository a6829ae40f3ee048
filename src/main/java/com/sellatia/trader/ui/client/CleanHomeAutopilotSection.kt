/*
 * Stacks the autopilot switch and two summary rows in one inset group; both rows open the same
 * autopilot screen.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState

/** Autopilot status card and its detail rows. */
@Composable fun CleanHomeAutopilotSection(
    st: ClientState,
    onToggleAutopilot: (Boolean) -> Unit,
    onOpenAutopilot: () -> Unit,
) {
    InsetGroup {
        AutopilotSwitch(st, onToggleAutopilot)
        Rule()
        val trades = tradesToday(st)
        InsetRow("Trades today", value = trades ?: "—", showChevron = true, onClick = onOpenAutopilot)
        Rule()
        val loss = dailyLoss(st)
        // Only the pair's first element is shown, and a null result shows a dash.
        InsetRow("Daily limit used", value = loss?.first ?: "—", showChevron = true, onClick = onOpenAutopilot)
    }
}
