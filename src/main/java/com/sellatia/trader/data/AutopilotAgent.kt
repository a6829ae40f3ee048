package com.sellatia.trader.data

/**
 * The server-side autopilot agent's state.
 *
 * status: ACTIVE = running, HALTED = halted, PAUSED_OBJECTIVE = paused after reaching the objective.
 */
data class AutopilotAgent(
    val status: String,
    val timeframe: String,
    val watchlist: List<String>,
    val maxConcurrentPositions: Int,
    val objectiveDailyPct: String?,
    val protectAfterObjective: Boolean,
    val haltReason: String?,
    val haltedBy: String?,
    val lastRunAt: String?,
    val objectiveWeeklyPct: String? = null,
) {
    /**
     * These are exact, case-sensitive matches, so any other status string leaves all three flags
     * false.
     */
    val isRunning: Boolean get() = status == "ACTIVE"
    val isHalted: Boolean get() = status == "HALTED"
    val pausedOnObjective: Boolean get() = status == "PAUSED_OBJECTIVE"
}
