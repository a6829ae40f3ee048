package com.sellatia.trader.core

/** Market state for one instrument: its latest quote and the current signal, if any. */
data class MarketFrame(
    val instrument: Instrument,
    val quote: MarketQuote,
    val signal: TradeSignal?,
)
