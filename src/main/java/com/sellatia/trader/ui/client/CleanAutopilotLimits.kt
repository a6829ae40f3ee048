/*
 * Wraps the limit rows in a single inset card, passing state, snapshot, figures and agent through
 * unchanged.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.AutopilotSnapshot

/** Trade-count, daily-loss and open-position limits with the bot's live counts. */
@Composable
internal fun ColumnScope.CleanAutopilotLimits(
    state: ClientState,
    snapshot: AutopilotSnapshot?,
    figures: Figures,
    agent: AutopilotAgent?,
) {
    InsetGroup { CleanAutopilotLimitRows(state, snapshot, figures, agent) }
}
