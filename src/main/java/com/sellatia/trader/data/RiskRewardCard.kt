/*
 * Holds one risk level's display values: non-null Pct fields, nullable amount fields that may be
 * absent, and allowed and recommended flags.
 */
package com.sellatia.trader.data

/**
 * Because it is a data class, equality and copy cover every field, the nullable amounts included.
 */
data class RiskRewardCard(
    val key: String,
    val label: String,
    val subtitle: String,
    val riskPerTradePct: Double,
    val maxWeeklyLossPct: Double,
    val objectiveWeeklyPct: Double,
    val riskAmount: Double?,
    val weeklyLossAmount: Double?,
    val weeklyGoalAmount: Double?,
    val dayStopPct: Double,
    val dayStopAmount: Double?,
    val net: Double?,
    val allowed: Boolean,
    val recommended: Boolean,
)
