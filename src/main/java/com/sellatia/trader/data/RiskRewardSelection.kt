/*
 * Holds a risk setting whose key and three Double values must all be given, while
 * protectAfterObjective defaults to false.
 */
package com.sellatia.trader.data

data class RiskRewardSelection(
    val key: String,
    val riskPerTradePct: Double,
    val maxWeeklyLossPct: Double,
    val objectiveWeeklyPct: Double,
    val protectAfterObjective: Boolean = false,
)
