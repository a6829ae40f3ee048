/*
 * Holds one trade's projected figures as preformatted strings ready for display; target2 and
 * netProfitAtTarget2 are the only fields that may be null.
 */
package com.sellatia.trader.data

data class TradeProjection(
    val riskAmount: String,
    val approvedQuantity: String,
    val entry: String,
    val stop: String,
    val target: String,
    val target2: String?,
    val netLossAtStop: String,
    val lossAccountImpactPct: String,
    val netProfitAtTarget: String,
    val targetAccountImpactPct: String,
    val netProfitAtTarget2: String?,
    val riskReward: String,
    val estimatedCommission: String,
    val estimatedSpreadCost: String,
    val disclosure: String
)
