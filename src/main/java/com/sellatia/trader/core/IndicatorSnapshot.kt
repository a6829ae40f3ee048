package com.sellatia.trader.core

/** Bundle of current indicator values. */
data class IndicatorSnapshot(
    val price: Double,
    val ema8: Double,
    val ema21: Double,
    val ema50: Double,
    val rsi: Double,
    val macdLine: Double,
    val macdSignal: Double,
    val macdHistogram: Double,
    val macdHistogramPrev: Double,
    val atr: Double,
    val atrPct: Double,        // ATR as % of price
    val atrExpansion: Double,  // current ATR relative to its mean; >1 = expanding volatility
    val bands: Indicators.Bands,
    val percentB: Double,      // where price sits within the Bollinger bands; <0 or >1 = outside
    val stochK: Double,
    val stochD: Double,
    val adx: Double,
    val donchianUpper: Double,
    val donchianLower: Double,
    val slope: Double,         // per-bar drift (fraction of price)
)
