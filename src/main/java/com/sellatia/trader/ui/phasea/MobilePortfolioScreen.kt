/*
 * Works out how much of the daily loss budget is used, then renders the Portfolio tab: the health
 * card, an open-positions header with the count, one card per position or an empty state, and the
 * footnote.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatia.trader.TraderUiState
import com.sellatia.trader.ui.EmptyState
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.SectionTitle
import com.sellatia.trader.ui.SimulationFootnote

/**
 * Portfolio tab: health (risk budget used, win rate, drawdown, best and worst symbols) and every
 * open position, each closable through [onAction] with its id.
 */
@Composable
fun MobilePortfolioScreen(state: TraderUiState, onAction: (Long) -> Unit) {
    // If the remaining budget exceeds the budget, the share would be negative and is clamped to 0.
    // A budget of zero or less gives 0 and avoids dividing by zero. For example, budget 1000 with
    // 250 left gives 75.0.
    val budget = state.config.dailyBudgetInr
    // Share of today's loss budget already used, 0–100.
    val riskUsed = if (budget <= 0.0) 0.0 else ((budget - state.remainingDailyBudgetInr) / budget * 100.0).coerceIn(0.0, 100.0)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { FxCard(Modifier.fillMaxWidth()) { PortfolioHealthContent(riskUsed, state) } }
        item { SectionTitle("Open positions", state.positions.size.toString()) }
        if (state.positions.isEmpty()) {
            item { EmptyState("No open positions", "Positions the agent or you open appear here with their live P&L.") }
        } else {
            // Items are keyed by position id, so each card keeps its place as positions open and
            // close.
            items(state.positions, key = { it.position.id }) { row -> FxCard(Modifier.fillMaxWidth()) { PositionDetail(row, onAction) } }
        }
        item { SimulationFootnote() }
    }
}
