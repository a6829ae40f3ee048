/*
 * Immutable data holder grouping counts of reviewed, allowed, reduced-size and vetoed items,
 * override outcomes, per-freshness counts, top veto reasons, an optional from/to range and
 * disclosure text.
 */
package com.sellatia.trader.data

data class VetoWallSummary(
    val reviewed: Int,
    val allowed: Int,
    val allowedWithReducedSize: Int,
    val vetoed: Int,
    /** Decimal string; the parser defaults it to "0.00" when missing. */
    val vetoRatePct: String,
    val topVetoReasons: List<WallReasonCount>,
    val overridesApplied: Int,
    val overridesRefused: Int,
    val freshnessCounts: Map<WallFreshness, Int>,
    val from: String?,
    val to: String?,
    val disclosure: String,
)
