package com.sellatia.trader.data

import com.sellatia.trader.core.Candle

/** One message off the market stream. */
sealed interface MarketEvent {
    /** A quote for [symbol]; [marketOpen] is the feed's open flag for the instrument. */
    data class Tick(
        val symbol: String,
        val bid: Double,
        val ask: Double,
        val mid: Double,
        val spread: String,
        val timestampMillis: Long,
        val marketOpen: Boolean
    ) : MarketEvent

    /**
     * A candle for [symbol] on [timeframe]; unlike [Tick], the event itself carries no timestamp
     * or open flag.
     */
    data class Bar(val symbol: String, val timeframe: String, val candle: Candle) : MarketEvent

    /** Feed health for the UI (connected/disconnected + reason). */
    data class Status(val connected: Boolean, val detail: String) : MarketEvent
}
