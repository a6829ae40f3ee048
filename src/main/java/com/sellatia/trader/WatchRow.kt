package com.sellatia.trader

import com.sellatia.trader.core.Candle
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.MarketQuote
import com.sellatia.trader.core.TradeSignal

/** Last seen market quote, candles & signal for an instrument (for the Watchlist screen). */
data class WatchRow(
    val instrument: Instrument,
    val quote: MarketQuote,
    val signal: TradeSignal?,
    val spark: List<Double>,
    /** Candles for the same series. */
    val candles: List<Candle> = emptyList(),
)
