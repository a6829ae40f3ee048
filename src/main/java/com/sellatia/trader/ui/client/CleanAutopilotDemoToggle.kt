/*
 * Renders one switch row for the demo account's AI as composable column content, and sends each
 * flip of the switch to one of two callbacks supplied by the caller.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.DemoState
import com.sellatia.trader.data.DemoWords

internal class CleanAutopilotDemoToggle(
    private val demo: DemoState,
    private val state: ClientState,
    private val onStartDemo: () -> Unit,
    private val onDemoAutopilot: (Boolean) -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(group: ColumnScope) {
        // Taps are ignored while state.demoBusy is true, and DemoWords builds the subtitle from
        // the same busy flag, so the row reads and behaves consistently.
        ToggleRow(
            "KAVIX AI on your demo",
            DemoWords.switchSub(demo, state.demoBusy),
            demo.aiOn,
            enabled = !state.demoBusy,
            onChange = { v ->
                // Switching on a fresh demo starts it; otherwise the switch toggles the AI.
                if (v && demo.fresh) onStartDemo() else onDemoAutopilot(v)
            },
        )
    }
}
