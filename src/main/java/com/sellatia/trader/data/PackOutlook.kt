package com.sellatia.trader.data

/** The pack's returns outlook across win-rate scenarios. */
data class PackOutlook(
    val tradesPerMonth: Int,
    val tradesAssumption: String,
    val breakEvenWinRatePct: String,
    val scenarios: List<PackScenario>,
    val disclaimer: String,
)
