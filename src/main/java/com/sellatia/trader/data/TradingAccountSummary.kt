/*
 * Describes a trading account by id, number, environment, currency, integer leverage and status;
 * createdAt defaults to null.
 */
package com.sellatia.trader.data

data class TradingAccountSummary(
    val id: String,
    val accountNumber: String,
    val environment: String,
    val currency: String,
    val leverage: Int,
    val status: String,
    val createdAt: String? = null,
)
