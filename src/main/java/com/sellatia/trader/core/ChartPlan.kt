package com.sellatia.trader.core

/**
 * The advisor's execution levels projected onto a specific chart. [side] is BUY or SELL; the level
 * fields are the resolved decimal prices (null when that band is missing or unparseable).
 */
data class ChartPlan(
    val side: String,
    val entryLow: Double?,
    val entryHigh: Double?,
    val stopLoss: Double?,
    val takeProfit1: Double?,
    val takeProfit2: Double?,
) {
    /**
     * This is an exact comparison. Plans built through of() already hold an upper-cased side.
     */
    val isBuy: Boolean get() = side == "BUY"

    /** Every resolved level, for computing a span to frame. */
    val levels: List<Double>
        get() = listOfNotNull(entryLow, entryHigh, stopLoss, takeProfit1, takeProfit2)

    companion object {
        /**
         * Build a plan overlay ONLY when it is actually valid for this chart:
         *  - the decision must be a directional BUY/SELL (HOLD/WAIT/ABSTAIN carry no trade levels);
         *  - both the plan symbol and the chart symbol must be present and match;
         *  - when both timeframes are known, the plan timeframe must match the chart timeframe;
         *  - at least one level must parse.
         *
         * The timeframe rule is why a plan for 5m is never drawn on a 1D chart. A blank plan or chart
         * timeframe skips that check.
         */
        fun of(
            planSymbol: String?,
            planTimeframe: String?,
            decision: String?,
            chartSymbol: String?,
            chartTimeframe: String?,
            entryLow: String?,
            entryHigh: String?,
            stopLoss: String?,
            takeProfit1: String?,
            takeProfit2: String?,
        ): ChartPlan? {
            // Null or any decision other than BUY/SELL gives no plan. Kotlin's uppercase() ignores
            // the device locale, so "buy" always matches.
            val side = decision?.uppercase()?.takeIf { it == "BUY" || it == "SELL" } ?: return null
            if (planSymbol.isNullOrBlank() || chartSymbol.isNullOrBlank()) return null
            // Symbol case is ignored, so "btcusdt" matches "BTCUSDT".
            if (!planSymbol.equals(chartSymbol, ignoreCase = true)) return null
            // Only draw when the chart is on the plan's own timeframe.
            if (!planTimeframe.isNullOrBlank() && !chartTimeframe.isNullOrBlank() &&
                !planTimeframe.equals(chartTimeframe, ignoreCase = true)
            ) return null
            // Each level is parsed on its own. A missing or unparseable band becomes null and does
            // not reject the plan.
            val plan = ChartPlan(
                side = side,
                entryLow = entryLow?.toDoubleOrNull(),
                entryHigh = entryHigh?.toDoubleOrNull(),
                stopLoss = stopLoss?.toDoubleOrNull(),
                takeProfit1 = takeProfit1?.toDoubleOrNull(),
                takeProfit2 = takeProfit2?.toDoubleOrNull(),
            )
            // A returned plan always has at least one level, so callers can take the min/max of
            // levels without an empty check.
            return plan.takeIf { it.levels.isNotEmpty() }
        }
    }
}
