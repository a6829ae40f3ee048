package com.sellatia.trader.data

/** A display-formatted row for a closed trade. */
data class ClosedTradeRow(
    val symbol: String,
    val side: String,
    val quantity: String,
    val entry: String,
    val close: String,
    val netPnl: String,
    val closedAt: String,
)
