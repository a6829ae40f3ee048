package com.sellatia.trader.data

/** Preview of a pending order. */
data class PendingOrderPreview(
    val ticket: String,
    val symbol: String,
    val orderType: String,
    val volume: String,
    val price: String,
    val stopLoss: String?,
    val takeProfit: String?,
    val placedAt: String?,
)
