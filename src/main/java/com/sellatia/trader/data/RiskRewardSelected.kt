/*
 * Holds a risk setting in which every field, the key and saved flag included, is nullable and
 * defaults to null.
 */
package com.sellatia.trader.data

data class RiskRewardSelected(
    val key: String? = null,
    val riskPerTradePct: Double? = null,
    val maxWeeklyLossPct: Double? = null,
    val objectiveWeeklyPct: Double? = null,
    val protectAfterObjective: Boolean? = null,
    val saved: Boolean? = null,
)
