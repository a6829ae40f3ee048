/*
 * Shows four summary tiles for a broker connection, each built by its own tile function from the
 * same connection and loading flag and drawn as a labelled row.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.aiModeTile
import com.sellatia.trader.data.brokerTile
import com.sellatia.trader.data.executionTile
import com.sellatia.trader.data.marketDataTile

/** Four at-a-glance tiles. */
@Composable
fun ColumnScope.ConnectedAccountTiles(connection: BrokerConnection, loading: Boolean) {
    // Call order here sets display order, and rules sit between tiles but not after the last one.
    val broker = brokerTile(connection, loading)
    TileRow("Broker", broker)
    Rule()
    val market = marketDataTile(connection, loading)
    TileRow("Market data", market)
    Rule()
    val autopilot = aiModeTile(connection, loading)
    TileRow("Autopilot", autopilot)
    Rule()
    val orders = executionTile(connection, loading)
    TileRow("Orders", orders)
}
