/*
 * Holds a tier's reward scenario: planned loss, gross and net targets as Figures, plus trade
 * statistics that are hidden until the sample is large enough. The companion's build turns equity,
 * entry/stop and spread into these figures. Loss and gross scale equity by the tier's percentages,
 * while net and achievedR subtract a spread cost, measured in R, from the tier's targetR. A
 * missing input gives an UNAVAILABLE figure with a reason instead of an estimate.
 */
package com.sellatia.trader.data

/**
 * Reward scenario for a [Tier]. Each figure carries its provenance through its [FigureSource]:
 * derived from reported inputs, or unavailable.
 */
data class RewardProjection(
    val tier: Tier,
    val currency: String,
    val maxPlannedLoss: Figure,
    val projectedGross: Figure,
    val projectedNet: Figure,
    val riskReward: Double?,
    val achievedR: Double?,
    val winRate: Double?,
    val expectancyR: Double?,
    val maxDrawdownPct: Double?,
    val sampleTrades: Int,
    val confidence: Double?,
) {
    /**
     * Fewer than MIN_SAMPLE trades (for example 29) turns the label into "INSUFFICIENT SAMPLE" and
     * makes every reportable statistic null.
     */
    val hasSufficientSample: Boolean get() = sampleTrades >= MIN_SAMPLE
    val sampleLabel: String get() = if (hasSufficientSample) "$sampleTrades trades" else "INSUFFICIENT SAMPLE"

    /** Trade statistics are only reported once the sample reaches [MIN_SAMPLE] trades. */
    val reportableWinRate: Double? get() = if (hasSufficientSample) winRate else null
    val reportableExpectancyR: Double? get() = if (hasSufficientSample) expectancyR else null
    val reportableMaxDrawdownPct: Double? get() = if (hasSufficientSample) maxDrawdownPct else null

    companion object {
        const val MIN_SAMPLE = 30

        /**
         * Build a projection from a tier and the live context
         * (equity, entry/SL reference, spread, R:R, signal confidence, and trade statistics).
         * equity / entry / stop / spreadPrice may be null when not reported.
         */
        fun build(
            tier: Tier,
            currency: String,
            equity: Double?,
            entry: Double?,
            stop: Double?,
            spreadPrice: Double?,
            riskReward: Double?,
            confidence: Double?,
            sampleTrades: Int = 0,
            winRate: Double? = null,
            expectancyR: Double? = null,
            maxDrawdownPct: Double? = null,
        ): RewardProjection {
            // The percentage is kept even without equity; only money depends on it, for example
            // equity 10,000 at riskPct 1 gives 100.
            val maxLoss = Figure(
                pct = tier.riskPct,
                money = equity?.let { it * tier.riskPct / 100.0 },
                source = if (equity != null) FigureSource.DERIVED else FigureSource.UNAVAILABLE,
                unavailableReason = if (equity == null) "Account equity not reported by the venue" else null,
            )
            val gross = Figure(
                pct = tier.targetPct,
                money = equity?.let { it * tier.targetPct / 100.0 },
                source = if (equity != null) FigureSource.DERIVED else FigureSource.UNAVAILABLE,
                unavailableReason = if (equity == null) "Account equity not reported by the venue" else null,
            )

            // abs makes long and short setups give the same positive distance.
            val stopDistance = if (entry != null && stop != null) kotlin.math.abs(entry - stop) else null
            // Round-trip spread cost expressed in multiples of the stop distance (R).
            val costR: Double? = when {
                // Example: spread 0.5 with stop distance 10 gives costR = 2 × 0.5 / 10 = 0.1; zero
                // or negative inputs give null, which also avoids dividing by zero.
                spreadPrice == null || spreadPrice <= 0.0 -> null
                stopDistance == null || stopDistance <= 0.0 -> null
                else -> (2.0 * spreadPrice) / stopDistance
            }

            val net = when {
                // Equity is checked first, so its reason wins when spread is also missing.
                equity == null ->
                    Figure(null, null, FigureSource.UNAVAILABLE, "Account equity not reported by the venue")
                costR == null ->
                    Figure(null, null, FigureSource.UNAVAILABLE,
                        "Venue spread not measured on this instrument — net target cannot be estimated")
                else -> {
                    // Clamped at zero so a cost larger than the target shows no gain instead of a
                    // loss; for example targetR 2 minus costR 0.1 gives netR 1.9, riskPct 1 gives
                    // netPct 1.9, and equity 10,000 gives 190.
                    val netR = (tier.targetR - costR).coerceAtLeast(0.0)
                    val netPct = tier.riskPct * netR
                    Figure(pct = netPct, money = equity * netPct / 100.0,
                        source = FigureSource.DERIVED)
                }
            }

            // Same formula as netR but not gated on equity, so achievedR exists whenever the
            // spread cost can be measured.
            val achieved = costR?.let { (tier.targetR - it).coerceAtLeast(0.0) }

            return RewardProjection(
                tier = tier,
                currency = currency,
                maxPlannedLoss = maxLoss,
                projectedGross = gross,
                projectedNet = net,
                riskReward = riskReward,
                achievedR = achieved,
                winRate = winRate,
                expectancyR = expectancyR,
                maxDrawdownPct = maxDrawdownPct,
                sampleTrades = sampleTrades,
                confidence = confidence,
            )
        }
    }
}
