package com.sellatia.trader.data

/**
 * A snapshot of the linked MT5 account. Every figure is kept as a decimal
 * string.
 */
data class AccountState(
    val currency: String,
    val balance: String,
    val availableBalance: String,
    val equity: String,
    val usedMargin: String,
    val freeMargin: String,
    /** May be null when no margin level is available. */
    val marginLevel: String?,
    val floatingPnl: String,
    val openPositions: Int,
    val pricingHealthy: Boolean,
    val positions: List<OpenPosition>,
)
