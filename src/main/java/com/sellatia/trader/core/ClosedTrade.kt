/*
 * Immutable record of one finished trade, deriving a win flag and hold time from the stored P&L
 * and timestamps.
 */
package com.sellatia.trader.core

import kotlin.ranges.coerceAtLeast

data class ClosedTrade(
    val id: Long,
    val symbol: String,
    val display: String,
    val direction: Direction,
    val lots: Double,
    val entryPrice: Double,
    val exitPrice: Double,
    val pips: Double,
    val pnlUsd: Double,
    val rMultiple: Double,
    val confidence: Double,
    val openedAt: Long,
    val closedAt: Long,
    val reason: ExitReason,
    val spreadCostUsd: Double = 0.0,
    val slippageUsd: Double = 0.0,
) {
    val isWin: Boolean get() = pnlUsd > 0.0
    /**
     * Truncates to whole minutes, so 150,000 ms gives 2; a close stamped before the open gives 0.
     */
    val holdMinutes: Long get() = ((closedAt - openedAt) / 60_000L).coerceAtLeast(0L)
}
