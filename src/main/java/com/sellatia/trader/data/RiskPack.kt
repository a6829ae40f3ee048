/*
 * Holds one risk profile: limits as percentages, counts and thresholds, plus lots, margin and the
 * loss or gain at stop or target. Most numbers are stored as strings, so no math happens here. The
 * goal fields default to null.
 */
package com.sellatia.trader.data

data class RiskPack(
    val code: String,
    val name: String,
    val tagline: String,
    val horizon: String,
    val frequency: String,
    val holding: String,
    val riskPerTradePct: String,
    val maxDailyLossPct: String,
    val maxTradesPerDay: Int,
    val maxOpenPositions: Int,
    val minAiConfidence: String,
    val minRiskReward: String,

    val riskPerTrade: String,
    val maxDailyLoss: String,
    val maxWeeklyLoss: String,
    val lots: String,
    val marginRequired: String,
    val lossIfStopHit: String,
    val gainIfTargetHit: String,
    val belowMinimumLot: Boolean,
    val notes: List<String>,
    val outlook: PackOutlook,
    /** Optional per-pack daily/weekly goal targets. */
    val goalDailyPct: String? = null,
    val goalWeeklyPct: String? = null,
)
