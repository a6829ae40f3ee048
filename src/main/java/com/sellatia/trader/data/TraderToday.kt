/*
 * Carries trade counts, realised P&L, risk budget and risk used, and max open; every field is
 * nullable.
 */
package com.sellatia.trader.data

data class TraderToday(
    val tradesUsed: Int?,
    val tradesAllowed: Int?,
    val realisedPnl: String?,
    val riskBudget: String?,
    val riskUsed: String?,
    val maxOpen: Int?,
)
