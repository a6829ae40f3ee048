package com.sellatia.trader.ui.client

import java.time.ZonedDateTime

/** One trade with its P&L and the running total. */
internal class PfTrade(
    /** Index of the trade. */
    val n: Int,
    /** Time of the trade. */
    val at: ZonedDateTime,
    /** P&L of this trade alone. */
    val pnl: Double,
    /** Running total after this trade. */
    val cumulative: Double,
)
