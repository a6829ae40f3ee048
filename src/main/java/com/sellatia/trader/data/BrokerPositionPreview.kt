/*
 * Holds one position's details as strings; ticket, symbol, side, volume, open price and profit
 * must be passed, the rest default to null.
 */
package com.sellatia.trader.data

data class BrokerPositionPreview(
    val ticket: String,
    val symbol: String,
    val side: String,
    val volume: String,
    val openPrice: String,
    val profit: String?,
    val currentPrice: String? = null,
    val stopLoss: String? = null,
    val takeProfit: String? = null,
    val swap: String? = null,
    val magic: String? = null,
    val comment: String? = null,
    val openedAt: String? = null,
)
