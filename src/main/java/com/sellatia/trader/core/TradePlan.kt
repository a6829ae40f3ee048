package com.sellatia.trader.core

/**
 * A fully-worked trade for one symbol: direction, entry, stop-loss,
 * take-profit targets and position size, with the reasoning behind it and
 * the [AgentConfig] it was made under.
 */
data class TradePlan(
    val symbol: String,
    val display: String,
    val action: SignalAction,
    val confidence: Double,
    val regime: MarketRegime,

    val entry: Double,
    /** Band around [entry]. */
    val entryZoneLow: Double,
    val entryZoneHigh: Double,

    val stopLoss: Double,
    /** Distance from entry to stop, in pips. */
    val stopPips: Double,

    /** Take-profit targets. */
    val targets: List<Target>,

    /** Position size in lots. */
    val lots: Double,
    /** Dollars at risk if the stop is hit. */
    val riskUsd: Double,
    /** Percent at risk. */
    val riskPct: Double,
    val rewardUsd: Double,
    val riskReward: Double,

    val marginUsd: Double,
    val pipValueUsd: Double,

    /** Reasons for the view. */
    val thesis: List<String>,
    val invalidation: String,
    /** Trade-management guidance. */
    val management: List<String>,
    val sizingNote: String?,

    val config: AgentConfig,
    val timestamp: Long
) {
    /**
     * closePct is a whole percent of the position, and nothing here checks that the shares across
     * targets add up to 100.
     */
    data class Target(
        val label: String,
        val price: Double,
        val pips: Double,
        val rMultiple: Double,
        /** Share of the position to close here, in percent. */
        val closePct: Int
    )

    /**
     * A BUY or SELL sized below 0.01 lots is still not actionable, so callers should test this
     * rather than action alone.
     */
    val isActionable: Boolean get() = action != SignalAction.HOLD && lots >= RiskManager.MIN_LOTS
}
