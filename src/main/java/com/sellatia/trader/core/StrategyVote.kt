package com.sellatia.trader.core

/** Per-strategy opinion: a score in [-1, 1], its weight, and a plain-English reason. */
data class StrategyVote(
    val name: String,
    val score: Double,
    val weight: Double,
    val note: String,
) {
    /**
     * This dead band of ±0.05 is separate from the ±0.10 threshold the engine applies to the net
     * score.
     */
    val bias: SignalAction
        get() = when {
            score > 0.05 -> SignalAction.BUY
            score < -0.05 -> SignalAction.SELL
            else -> SignalAction.HOLD
        }
}
