/*
 * Builds three rule-divided progress rows for the limits card: trades used, daily loss and open
 * positions. Each count row reads "count / max" when both are known, the count alone when only it
 * is known, and "—" otherwise. A fill fraction is given only when the maximum is above zero.
 * Values come from today's trader figures, the bot's snapshot and agent, and dailyLoss.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.AutopilotSnapshot
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear

/** Progress rows inside the limits card. */
@Composable
internal fun ColumnScope.CleanAutopilotLimitRows(
    state: ClientState,
    snapshot: AutopilotSnapshot?,
    figures: Figures,
    agent: AutopilotAgent?,
) {
    val trader = state.traderToday
    val used = trader?.tradesUsed
    val allowed = trader?.tradesAllowed
    LimitRow(
        label = "Trades used",
        value = when {
            // Example: used 3 and allowed 10 gives "3 / 10" and fraction 0.3; allowed 0 keeps the
            // text but gives no fraction.
            used != null && allowed != null -> "$used / $allowed"
            used != null -> "$used"
            else -> "—"
        },
        fraction = if (used != null && allowed != null && allowed > 0) used.toFloat() / allowed else null,
    )
    Rule()

    // `dailyLoss` gives the spent-of-limit text and the fraction used.
    val daily = dailyLoss(state)
    // " of " becomes " / " to match the other rows. At 0.75 or more of the limit the accent turns
    // to fxBear, so 0.8 is bearish. An unknown fraction counts as 0 and stays fxAccent.
    LimitRow(
        label = "Daily limit",
        value = daily?.first?.replace(" of ", " / ") ?: "—",
        fraction = daily?.second,
        accent = if ((daily?.second ?: 0f) >= 0.75f) fxBear else fxAccent,
    )
    Rule()

    // Prefer the bot's own snapshot over the account figures.
    val open = snapshot?.openPositions ?: figures.open
    // The agent's concurrency cap wins over the trader's maxOpen.
    val max = agent?.maxConcurrentPositions ?: trader?.maxOpen
    LimitRow(
        label = "Open positions",
        value = when {
            open != null && max != null -> "$open / $max"
            open != null -> "$open"
            else -> "—"
        },
        fraction = if (open != null && max != null && max > 0) open.toFloat() / max else null,
    )
}
