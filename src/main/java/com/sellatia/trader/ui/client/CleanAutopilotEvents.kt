package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.ui.EmptyState

/** Recent scanner activity, or a note on why there is none yet. */
@Composable
internal fun ColumnScope.CleanAutopilotEvents(
    state: ClientState,
    agent: AutopilotAgent?,
) {
    // At most eight events are ever shown here.
    val events = state.autopilotEvents.take(8)
    // A missing agent counts as not running.
    val running = agent?.isRunning == true
    if (!running && events.isEmpty()) {
        // Fully switched off - say so plainly instead of implying it's working.
        EmptyState("Scanner is off", "Turn Autopilot on and every scan, signal and trade shows up here.")
    } else if (events.isEmpty()) {
        val lastRun = agent?.lastRunAt
        val message = when {
            // With no agent or no completed run, there is no time or symbol count to report yet.
            agent == null || lastRun == null -> "The first scan result appears here in a minute."
            else ->
                "Last scan ${clockTime(lastRun)} · ${agent.watchlist.size} symbols checked · " +
                    "no setup met your rules yet."
        }
        EmptyState("Scanning", message)
    } else {
        CleanAutopilotEventList(events)
    }
}
