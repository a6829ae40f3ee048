/*
 * Shows an empty-state message when portfolio performance is unavailable.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.EmptyState

internal class CleanPortfolioPerformanceError(
    private val state: ClientState,
) {
    @Composable
    fun ColumnScope.Content() {
        // orEmpty turns a null performanceError into an empty detail string.
        EmptyState("Performance unavailable", state.performanceError.orEmpty())
    }
}
