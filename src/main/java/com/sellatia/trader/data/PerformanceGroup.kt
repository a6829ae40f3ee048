package com.sellatia.trader.data

/** A performance group keyed by e.g. symbol or strategy. */
data class PerformanceGroup(
    val key: String,
    val trades: Int,
    val wins: Int,
    val netPnl: String,
)
