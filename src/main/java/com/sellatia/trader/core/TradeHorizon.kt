package com.sellatia.trader.core

/**
 * A trading horizon: how long a trade is meant to live.
 */
enum class TradeHorizon(
    val label: String,
    /** The bar timeframe for this horizon. */
    val timeframe: String,
    val holding: String,
    val blurb: String
) {
    SCALP(
        label = "5 minute",
        timeframe = "5m",
        holding = "Minutes to a few hours",
        blurb = "Fast setups inside the current session. More signals, tighter stops, and spread matters most here."
    ),
    INTRADAY(
        label = "1 hour",
        timeframe = "1H",
        holding = "Hours, usually closed the same day",
        blurb = "The working default: enough context to filter noise, still finished within the day."
    ),
    /**
     * The label names the holding span, not the bar size: WEEKLY trades on 4H bars and MONTHLY on
     * 1D bars.
     */
    WEEKLY(
        label = "Weekly",
        timeframe = "4H",
        holding = "Days to about a week",
        blurb = "Swing setups that need room to develop. Fewer signals, wider stops, smaller size for the same risk."
    ),
    MONTHLY(
        label = "Monthly",
        timeframe = "1D",
        holding = "Weeks",
        blurb = "Daily bars and the larger trend. The slowest horizon, and the one least disturbed by an hour of noise."
    );

    companion object {
        /**
         * Also the fallback of forTimeframe, so an unknown timeframe such as "2H" resolves to
         * INTRADAY instead of failing, while "5M" still matches SCALP.
         */
        val DEFAULT: TradeHorizon = INTRADAY

        /** The horizon whose timeframe matches, ignoring case, or [DEFAULT] if none does. */
        fun forTimeframe(timeframe: String): TradeHorizon =
            entries.firstOrNull { it.timeframe.equals(timeframe, ignoreCase = true) } ?: DEFAULT
    }
}
