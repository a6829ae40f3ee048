/*
 * Shows the broker-sync pill and then the account's open positions. It picks one of three
 * empty-state messages or the listed rows, depending on whether positions have been read and how
 * the broker is connected.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerPositionPreview
import com.sellatia.trader.data.isDirect
import com.sellatia.trader.ui.EmptyState

internal class CleanAutopilotPositions(
    private val state: ClientState,
    private val connection: BrokerConnection,
    private val positions: List<BrokerPositionPreview>?,
    private val figures: Figures,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(section: ColumnScope) {
        // The broker-sync pill sits above the positions it describes.
        Mt5SyncPill(state, Modifier.padding(start = 4.dp, bottom = 8.dp))
        when {
            // A direct connection with no reading yet gets a message that names the broker; a
            // stored positions error replaces the default text.
            connection.isDirect && positions == null -> EmptyState(
                "No reading yet from ${connection.brokerName}",
                state.brokerPositionsError ?: "Open positions are being read from your broker. Pull down to refresh.",
            )
            // On other connections, null positions mean the list is unavailable rather than empty.
            positions == null -> EmptyState("Positions unavailable", state.brokerPositionsError ?: "Pull down to refresh.")
            // Only a non-null empty list counts as no open positions; otherwise all rows go into
            // one InsetGroup, and each row is priced in figures.currency.
            positions.isEmpty() -> EmptyState("No open positions", "The AI has nothing open on this account right now.")
            else -> InsetGroup { CleanAutopilotPositionsList(positions, figures)(this) }
        }
    }
}
