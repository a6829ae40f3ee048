package com.sellatia.trader.data

/**
 * The five strategy tiers. The tier sets the RISK per trade AND the target, so
 * a higher tier risks more to make more.
 *
 * Risk % is a per-trade wallet-balance loss if the stop is hit.
 *
 * targetR: every tier targets 4R per trade, so the target-% scales with riskPct:
 * SHIELD 4%, CORE 8%, MOMENTUM 12%, SURGE 20%, APEX 40%.
 *
 * realEligible marks the tiers allowed on real money; APEX is not.
 */
enum class Tier(
    val display: String,
    val riskPct: Double,
    val targetR: Double,
    val realEligible: Boolean,
    val serverBacked: Boolean,
    val note: String
) {
    /**
     * With riskPct 1.0, targetPct is 4.0 and five stop-outs cost about 4.90%, just under 5 × 1%.
     */
    SHIELD("KAVIX SHIELD", 1.0, 4.0, realEligible = true, serverBacked = true,
        note = "Conservative. The smallest position KAVIX will take."),
    CORE("KAVIX CORE", 2.0, 4.0, realEligible = true, serverBacked = false,
        note = "Balanced. Twice SHIELD's exposure per trade."),
    MOMENTUM("KAVIX MOMENTUM", 3.0, 4.0, realEligible = true, serverBacked = false,
        note = "Trend-leaning. Fewer, larger positions."),
    /**
     * serverBacked is independent of realEligible. CORE and MOMENTUM are real-eligible but not
     * server-backed.
     */
    SURGE("KAVIX SURGE", 5.0, 4.0, realEligible = true, serverBacked = true,
        note = "High risk. Requires confirmation every time."),
    /**
     * At 10% risk, five stop-outs leave 0.9^5 ≈ 59.05% of the balance, a 40.95% drawdown rather
     * than 50%.
     */
    APEX("KAVIX APEX", 10.0, 4.0, realEligible = false, serverBacked = false,
        note = "Extreme risk. Paper and demo accounts only.");

    /** Target sized from risk and the tier's R multiple, as % of the wallet balance. */
    val targetPct: Double get() = riskPct * targetR

    /** Drawdown after 5 consecutive full stop-outs, no recovery.
     *  Geometric: 1-(1-f)^5. */
    val fiveLossDrawdownPct: Double get() = (1 - Math.pow(1 - riskPct / 100.0, 5.0)) * 100.0
}
