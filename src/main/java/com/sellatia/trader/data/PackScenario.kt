/*
 * Holds one win-rate scenario row within a pack's returns outlook.
 */
package com.sellatia.trader.data

data class PackScenario(
    val winRatePct: Int,
    val net: String,
    val netPct: String,
    val outcome: String,
    val cappedByDrawdown: Boolean,
)
