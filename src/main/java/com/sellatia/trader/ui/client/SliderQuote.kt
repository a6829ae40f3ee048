package com.sellatia.trader.ui.client

/** Slider quote — a symbol tick (read-only). */
class SliderQuote(
    val symbol: String,
    val name: String,
    val bid: String,
    val spread: String?,
)
