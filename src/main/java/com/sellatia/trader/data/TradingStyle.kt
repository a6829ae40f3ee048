package com.sellatia.trader.data

/**
 * A trading-style preset: a named bundle of risk and decision settings.
 *
 * [code] is the preset id; [name] is the human label shown in the selector.
 * Percentage fields are kept as strings.
 */
data class TradingStyle(
    val code: String,
    val name: String,
    val tagline: String,
    val horizon: String,
    val frequency: String,
    val holding: String,
    val riskPerTradePct: String,
    val maxDailyLossPct: String,
    val maxWeeklyLossPct: String,
    val maxDrawdownPct: String,
    val maxOpenPositions: Int,
    val maxTradesPerDay: Int,
    val minRiskReward: String,
    val minConfidence: String,
)
