package com.sellatia.trader.data

/** Live [positions] and pending [orders], with the optional [sync] state. */
data class LiveTrades(
    val positions: List<BrokerPositionPreview>,
    val orders: List<PendingOrderPreview> = emptyList(),
    val sync: PositionsSync? = null,
)
