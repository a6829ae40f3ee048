/*
 * Immutable snapshot of aggregate trading results, from trade counts and win rate to profit sums,
 * drawdown, hold time and pips.
 */
package com.sellatia.trader.core

data class PerformanceStats(
    val trades: Int,
    val wins: Int,
    val losses: Int,
    val winRatePct: Double,
    val grossProfit: Double,
    val grossLoss: Double,
    val netPnl: Double,
    val profitFactor: Double,
    val expectancyR: Double,
    val avgWinUsd: Double,
    val avgLossUsd: Double,
    val bestTradeUsd: Double,
    val worstTradeUsd: Double,
    val maxDrawdownPct: Double,
    val avgHoldMinutes: Long,
    val totalPips: Double,
) {
    companion object {
        /**
         * Every count, sum and ratio is zero.
         */
        val EMPTY = PerformanceStats(0, 0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0L, 0.0)
    }
}
