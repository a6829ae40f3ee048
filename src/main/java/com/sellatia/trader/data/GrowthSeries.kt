package com.sellatia.trader.data

/** Growth percentages between a start and an end balance. */
data class GrowthSeries(
    val startBalance: Double,
    val endBalance: Double,
    val percents: List<Double>
) {
    /**
     * An empty series gives 0.0 rather than throwing.
     */
    val last: Double get() = percents.lastOrNull() ?: 0.0
}
