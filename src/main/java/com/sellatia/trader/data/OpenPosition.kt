package com.sellatia.trader.data

/** One open position with its floating P&L. */
data class OpenPosition(
    val id: String,
    val symbol: String,
    val side: String,
    val status: String,
    val openQuantity: String,
    val averageEntryPrice: String,
    val stopLoss: String?,
    val takeProfit: String?,
    val marginReserved: String,
    val marketPrice: String?,
    val floatingPnl: String?,
    val floatingPnlStatus: String,
    val contractSize: String = "100000",
    val baseCurrency: String = "",
    val quoteCurrency: String = "USD",
    val markedLive: Boolean = false,
)
