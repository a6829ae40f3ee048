/*
 * Holds a risk/reward track record as a plain data class, in which only the published flag must be
 * given.
 */
package com.sellatia.trader.data

/**
 * Every statistic, label and text field is nullable with a null default, so a record built from
 * just the flag carries no figures.
 */
data class RiskRewardRecord(
    val published: Boolean,
    val winRatePct: Double? = null,
    val trades: Int? = null,
    val won: Int? = null,
    val lost: Int? = null,
    val netR: Double? = null,
    val netAtThisRisk: Double? = null,
    val avgWinR: Double? = null,
    val avgLossR: Double? = null,
    val avgWinAmount: Double? = null,
    val avgLossAmount: Double? = null,
    val windowDays: Int? = null,
    val label: String? = null,
    val disclaimer: String? = null,
    val method: String? = null,
)
