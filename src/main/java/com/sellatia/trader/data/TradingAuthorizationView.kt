/*
 * Combines a status, an optional blocked reason and SafetyCheckRow checks with an execution flag
 * and its non-null reason.
 */
package com.sellatia.trader.data

data class TradingAuthorizationView(
    val status: String,
    val blockedReason: String?,
    val checks: List<SafetyCheckRow>,
    val executionEnabled: Boolean,
    val executionReason: String,
)
