/*
 * Immutable snapshot of one trading account: its identity, broker link and money figures, with
 * amounts held as BigDecimal so decimal values avoid floating-point rounding.
 */
package com.sellatia.trader.data

import java.math.BigDecimal

data class PortfolioAccount(
    val accountNumber: String,
    val accountType: String,
    val environment: String,
    val currency: String,
    val balance: BigDecimal,
    val equity: BigDecimal,
    val margin: BigDecimal,
    val freeMargin: BigDecimal,
    val todayPnl: BigDecimal,
    val riskUsedPercent: BigDecimal,
    val openPositions: Int,
    val brokerName: String,
    val brokerState: String,
)
