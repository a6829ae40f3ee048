/*
 * Holds one closed trade's raw values as strings; close price, close time, close reason and origin
 * may be null.
 */
package com.sellatia.trader.data

data class ClosedTrade(
    val id: String,
    val symbol: String,
    val side: String,
    val openedQuantity: String,
    val averageEntryPrice: String,
    val averageClosePrice: String?,
    val realizedNetPnl: String,
    val commissionPaid: String,
    val swapPaid: String,
    val openedAt: String,
    val closedAt: String?,
    val closeReason: String?,
    val origin: String?,
)
