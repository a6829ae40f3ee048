package com.sellatia.trader.core

/** A snapshot of the latest tradable price for an instrument. */
data class MarketQuote(
    val symbol: String,
    val mid: Double,
    val bid: Double,
    val ask: Double,
    val spreadPips: Double,
    val changePct: Double,   // change versus the session open
    val timestamp: Long,
)
