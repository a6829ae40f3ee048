/*
 * Renders the market-feed status line, showing the text from marketDataTile as is in gold when it
 * is flagged amber, and otherwise reworded in the faint color.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.marketDataTile
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold

internal class CleanMarketsFeedText(
    private val connection: BrokerConnection?,
    private val state: ClientState,
) {
    @Composable
    fun ColumnScope.Content() {
        val feed = marketDataTile(connection, loading = !state.brokerConnectionsLoaded)
        // If the text lacks "Live · ", substringAfter returns the whole text, so the reworded
        // label then repeats it in full after the new prefix.
        val tail = feed.text.substringAfter("Live · ")
        Text(
            if (feed.amber) feed.text else "Live from your broker · $tail",
            color = if (feed.amber) fxGold else fxFaint,
            fontSize = 13.sp,
        )
    }
}
