/*
 * Holds one preset in which only key and riskPerTradePct are required.
 */
package com.sellatia.trader.data

/**
 * Every other field defaults to null, so absent values stay distinct from zero, and allowed
 * defaults to true.
 */
data class RiskRewardPreset(
    val key: String,
    val riskPerTradePct: Double,
    val maxWeeklyLossPct: Double? = null,
    val objectiveWeeklyPct: Double? = null,
    val riskAmount: Double? = null,
    val weeklyLossAmount: Double? = null,
    val dayStopPct: Double? = null,
    val dayStopAmount: Double? = null,
    val weeklyGoalAmount: Double? = null,
    val netAtThisRisk: Double? = null,
    val allowed: Boolean = true,
)
