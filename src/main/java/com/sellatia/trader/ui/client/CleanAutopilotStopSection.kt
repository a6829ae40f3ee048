/*
 * Closes the autopilot column with up to two controls: an outlined pause button and a centred
 * "Emergency stop" text that acts as a button. The agent's running flag and the connection's kill
 * switch decide which controls appear. Both actions go to callbacks supplied by the caller.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.ui.fxBear

/** The end-of-column pause button + emergency-stop block. The pause button shows only while the
 *  agent is running. */
internal class CleanAutopilotStopSection(
    private val agent: AutopilotAgent?,
    private val toggle: (Boolean) -> Unit,
    private val state: ClientState,
    private val connection: BrokerConnection,
    private val onStop: () -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(section: ColumnScope) {
        Spacer(Modifier.height(4.dp))
        // A null agent counts as not running, so no pause button is shown.
        if (agent?.isRunning == true) {
            // Pausing calls toggle(false), and the button is disabled while the client is busy.
            WideButton("Pause autopilot", { toggle(false) }, outlined = true, enabled = !state.busy)
        }
        // The emergency stop is hidden while the connection's kill switch is on.
        if (!connection.killSwitch) {
            Text(
                "Emergency stop",
                with(section) { Modifier.align(Alignment.CenterHorizontally) }.padding(top = 14.dp)
                    .coachMark(UserGuide.Mark.EMERGENCY_STOP)
                    .clickable(enabled = agent != null, onClick = onStop),
                color = fxBear, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}
