package com.sellatia.trader.data

/** Account figures, kept as text the way the broker reported them. */
data class BrokerFigures(
    val balance: String?,
    val equity: String?,
    val usedMargin: String?,
    val freeMargin: String?,
    val marginLevel: String?,
    val floatingPnl: String?,
    val openPositions: Int?,
    val pendingOrders: Int?
)
