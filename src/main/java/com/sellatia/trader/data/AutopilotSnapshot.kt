package com.sellatia.trader.data

/**
 * The data shown on the Autopilot screen.
 */
data class AutopilotSnapshot(
    val agent: AutopilotAgent,
    val freeSlots: Int,
    val openPositions: Int,
    /** Null when unknown. */
    val packageCode: String?,
    val minConfidence: String?,
    val objectiveLabel: String,
    val events: List<AutopilotEvent> = emptyList(),
    /** Last run's scan/place tally, if one is known. */
    val lastRunScanned: Int? = null,
    val lastRunPlaced: Int? = null,
    val dailyTargetPct: String? = null,
    val dailyRealisedPct: String? = null,
    /** The currency amount of today's realised P&L. */
    val dailyRealisedPnl: String? = null,
    /** Which figure [accountEquity] below is, or null when unknown. */
    val accountSource: String? = null,
    val accountEquity: String? = null,
) {
    /** True when a last-run tally is present. */
    val hasRunSummary: Boolean get() = lastRunScanned != null || lastRunPlaced != null
}
