/*
 * Wraps the markets inset content in an InsetGroup, passing rows, state, selection and both
 * callbacks through.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerAiUniverseEntry

internal class CleanMarketsSectionContent(
    private val rows: List<BrokerAiUniverseEntry>,
    private val state: ClientState,
    private val selected: String,
    private val onSelectSymbol: (String) -> Unit,
    private val onSelectTimeframe: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The callbacks are forwarded unchanged, so this class keeps no selection state of its
        // own.
        InsetGroup { CleanMarketsInsetContent(rows, state, selected, onSelectSymbol, onSelectTimeframe) }
    }
}
