/*
 * Immutable record of one account reading: balance, equity, margin use, day profit and loss, open
 * positions and drawdown from peak.
 */
package com.sellatia.trader.core

data class AccountSnapshot(
    val balance: Double,
    val equity: Double,
    val floatingPnl: Double,
    val marginUsed: Double,
    val freeMargin: Double,
    val marginLevelPct: Double,
    val dayStartEquity: Double,
    val dayPnl: Double,
    val dayPnlPct: Double,
    val openPositions: Int,
    val peakEquity: Double,
    val drawdownPct: Double,
)
