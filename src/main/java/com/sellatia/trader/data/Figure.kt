package com.sellatia.trader.data

/**
 * One monetary / percentage datapoint as the backend reported it:
 * [pct], [money], a [source] of MEASURED / DERIVED / UNAVAILABLE, and an
 * optional [unavailableReason].
 */
data class Figure(
    val pct: Double?,
    val money: Double?,
    val source: FigureSource,
    val unavailableReason: String? = null,
) {
    /** True when there is a number to render: the source isn't
     *  UNAVAILABLE and [pct] is set. */
    val available: Boolean get() = source != FigureSource.UNAVAILABLE && pct != null
}
