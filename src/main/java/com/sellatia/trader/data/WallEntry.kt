/*
 * Holds one evaluated decision as an immutable record: its identifiers and timing, the verdict,
 * and gate records sorted into passed, failed, informational and overridden lists. It also carries
 * optional market and account figures, with amounts kept as strings, plus freshness and
 * authorization.
 */
package com.sellatia.trader.data

/** One row of the wall. */
data class WallEntry(
    val decisionId: String,
    val idempotencyKey: String,
    val requestHash: String,
    val engineVersion: String,
    val evaluatedAt: String,
    val evaluationMs: Int,
    val verdict: String,
    val status: String,
    val sizeReduced: Boolean,
    val source: String,
    val symbol: String,
    val side: String,
    val timeframe: String?,
    val decidingReason: WallGate?,
    val passed: List<WallGate>,
    val failed: List<WallGate>,
    val informational: List<WallGate>,
    val overridden: List<WallGate>,
    val aiOpinion: WallAiOpinion?,
    val dataSource: String?,
    val quotedAt: String?,
    val dataAgeMs: Long?,
    val freshness: WallFreshness,
    val marketOpen: Boolean?,
    val spreadPips: String?,
    val equity: String?,
    val drawdownPct: String?,
    val openPositions: Int?,
    val environment: String?,
    val packageCode: String?,
    val authorization: WallAuthorization,
) {
    /**
     * Compares case-sensitively against the exact string "VETO", so any other verdict value,
     * including "veto", yields false.
     */
    val vetoed: Boolean get() = verdict == "VETO"
}
