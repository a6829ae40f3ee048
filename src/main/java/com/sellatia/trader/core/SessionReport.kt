package com.sellatia.trader.core

/**
 * End-of-session analytics report.
 *
 * Realised + unrealised P&L, trade outcomes, spread and slippage costs, and the trade
 * candidates the engine declined.
 */
data class SessionReport(
    val realisedPnl: Double,
    val unrealisedPnl: Double,
    val trades: Int,
    val wins: Int,
    val losses: Int,
    val breakEven: Int,
    val best: ClosedTrade?,
    val worst: ClosedTrade?,
    val byExitReason: List<Pair<String, Int>>,
    /** Cost from bid-ask spreads. */
    val spreadCost: Double,
    /** Cost from slippage. */
    val slippageCost: Double,
    /** Declined trade candidates, with the reason. */
    val declined: List<Pair<String, Int>>,
    val nextSessionNotes: List<String>,
    val objectiveStatus: String,
) {
    /**
     * Computed on every read and declared outside the constructor, so equals, copy and toString
     * ignore it. Realised 1200.0 and unrealised -450.0 give a net of 750.0.
     */
    val net: Double get() = realisedPnl + unrealisedPnl
}
