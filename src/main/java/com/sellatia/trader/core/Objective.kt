package com.sellatia.trader.core

/**
 * A **trader-selected** performance objective. The trader picks the
 * percentage themselves; SellaTia only tracks progress toward it and
 * nothing here guarantees it is reached.
 *
 * Percentages are of the trader's allocated capital (INR).
 */
data class Objective(
    val dailyPct: Double? = null,
    val weeklyPct: Double? = null,
    val monthlyPct: Double? = null,
    /** Whether to protect profit once the daily objective is reached. Defaults off. */
    val protectAfterDailyObjective: Boolean = false,
) {
    /** True when the trader has set at least one objective. */
    val isSet: Boolean get() = dailyPct != null || weeklyPct != null || monthlyPct != null

    /**
     * Null clears the daily objective; other values are clamped into 0.5–10%, so 15 becomes 10 and
     * 0.2 becomes 0.5.
     */
    fun withDaily(pct: Double?): Objective = copy(dailyPct = pct?.coerceIn(MIN_DAILY, MAX_DAILY))
    /**
     * Weekly values are clamped into 1–25% and monthly values into 2–50%. Null clears either one.
     */
    fun withWeekly(pct: Double?): Objective = copy(weeklyPct = pct?.coerceIn(MIN_WEEKLY, MAX_WEEKLY))
    fun withMonthly(pct: Double?): Objective = copy(monthlyPct = pct?.coerceIn(MIN_MONTHLY, MAX_MONTHLY))

    companion object {
        // Every percentage is null here, so isSet is false and the tracker builds no progress
        // rows.
        val NONE = Objective()

        const val MIN_DAILY = 0.5
        const val MAX_DAILY = 10.0
        const val MIN_WEEKLY = 1.0
        const val MAX_WEEKLY = 25.0
        const val MIN_MONTHLY = 2.0
        const val MAX_MONTHLY = 50.0

        const val DISCLAIMER = "Trader-selected objective — not guaranteed."

        /** Target-seeking disclaimer; SellaTia never promises returns. */
        const val TARGET_SEEKING_NOTE =
            "Target-seeking mode: attempts to identify opportunities toward the trader's selected objective. Results are not guaranteed."

        /** Shown when market conditions don't justify trading. */
        const val NO_TRADE_MESSAGE = "NO TRADE — market conditions do not meet the selected strategy and risk criteria."
    }
}
