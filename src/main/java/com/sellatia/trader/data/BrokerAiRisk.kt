/*
 * Snapshot of a connection's evaluated checks with separate paper and analysis flags.
 */
package com.sellatia.trader.data

data class BrokerAiRisk(
    val connectionId: String,
    val evaluatedAt: String,
    val checks: List<BrokerAiRiskCheck>,
    val cleanForPaper: Boolean,
    val cleanForAnalysis: Boolean,
)
