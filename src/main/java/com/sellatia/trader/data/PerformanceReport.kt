/*
 * Carries a finished trading performance summary as one immutable value: trade counts and ratios
 * as numbers, money figures as preformatted strings, and grouped, recent-trade and curve data as
 * lists.
 */
package com.sellatia.trader.data

/**
 * Only the last five properties have defaults (empty lists, null balance), so a caller can pass
 * just the first 23 and still compile.
 */
data class PerformanceReport(
    val closedTrades: Int,
    val openPositions: Int,
    val wins: Int,
    val losses: Int,
    val winRate: Double?,
    val netPnl: String,
    val grossPnl: String,
    val commission: String,
    val swap: String,
    val averageWin: String?,
    val averageLoss: String?,
    val profitFactor: Double?,
    val expectancy: String?,
    val bestTrade: String?,
    val worstTrade: String?,
    val maxDrawdown: String,
    val averageHoldingMinutes: Int?,
    val reliabilityStatus: String,
    val reliabilityDetail: String,
    val minimumTrades: Int,
    val equityCurve: List<Double>,
    val bySymbol: List<PerformanceGroup>,
    val recent: List<ClosedTradeRow>,
    val curve: List<CurvePoint> = emptyList(),
    val bySide: List<PerformanceGroup> = emptyList(),
    val byAssetClass: List<PerformanceGroup> = emptyList(),
    val startingBalance: Double? = null,
    val daily: List<DailyPnl> = emptyList(),
)
