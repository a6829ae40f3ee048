package com.sellatia.trader

/** A manual trade ticket; all values are kept as text. */
data class ManualTicket(
    val symbol: String,
    val side: String,
    val volume: String,
    val entry: String,
    val stopLoss: String,
    val takeProfit: String,
)
