/*
 * Holds a risk check's verdict on an order, with its sizing figures, projection and reasons, and
 * picks out the first failing reason.
 */
package com.sellatia.trader.data

data class RiskDecision(
    val id: String,
    val status: String,
    val symbol: String,
    val side: String,
    val approvedQuantity: String?,
    val riskAmount: String?,
    val riskPct: String?,
    val riskReward: String?,
    val projection: TradeProjection?,
    val reasons: List<RiskReason>,
) {
    /**
     * Recomputed on each read; null when no reason's outcome equals "FAIL" exactly, since the
     * match is case-sensitive.
     */
    val blockingReason: RiskReason?
        get() = reasons.firstOrNull { it.outcome == "FAIL" }
}
