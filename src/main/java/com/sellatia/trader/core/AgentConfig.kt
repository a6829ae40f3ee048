package com.sellatia.trader.core

import kotlin.math.max
import kotlin.math.min

/**
 * Per-agent operating configuration: the capital allocated to the agent and the limits it trades under.
 *
 * Percentages are relative to the allocated capital; absolute-money figures are derived in INR.
 */
data class AgentConfig(
    val pkg: AgentPackage,
    /** USD allocated by the user (source of truth). */
    val allocatedCapitalUsd: Double,
    /** USD->INR rate used for the INR figures and INR capital input. */
    val usdInr: Double,
    // ---- percentages of the allocated capital and trade limits ----
    val riskPerTradePct: Double,
    val maxDailyLossPct: Double,
    val maxWeeklyLossPct: Double,
    val maxOpenPositions: Int,
    val maxTradesPerDay: Int,
    val behaviour: ExecutionBehaviour,
    val instruments: Set<String> = Instruments.all.map { it.symbol }.toSet(),
    val autopilot: Boolean = true,
) {
    // ---- derived strategy params ----
    val displayName get() = pkg.displayName
    val tagline get() = pkg.headline

    // Aggressive uses tighter stops and smaller targets than conservative.
    val atrStopMultiple get() = when (behaviour) {
        ExecutionBehaviour.CONSERVATIVE -> 2.2
        ExecutionBehaviour.ACTIVE -> 1.8
        ExecutionBehaviour.AGGRESSIVE -> 1.3
    }
    val rewardMultiple get() = when (behaviour) {
        ExecutionBehaviour.CONSERVATIVE -> 2.5
        ExecutionBehaviour.ACTIVE -> 2.2
        ExecutionBehaviour.AGGRESSIVE -> 1.8
    }
    val minConfidence get() = when (behaviour) {
        ExecutionBehaviour.CONSERVATIVE -> 72.0
        ExecutionBehaviour.ACTIVE -> 62.0
        ExecutionBehaviour.AGGRESSIVE -> 55.0
    }
    // Conservative moves to break-even later, at 0.8R instead of 0.7R.
    val breakEvenAtR get() = if (behaviour == ExecutionBehaviour.CONSERVATIVE) 0.8 else 0.7
    val trailAtR get() = if (behaviour == ExecutionBehaviour.AGGRESSIVE) 1.0 else 1.4

    /** Fixed leverage: 1:100. */
    val leverage get() = 100.0

    /** Maximum margin utilisation percentage, by behaviour. */
    val maxMarginUtilisationPct get() = when (behaviour) {
        ExecutionBehaviour.CONSERVATIVE -> 20.0
        ExecutionBehaviour.ACTIVE -> 40.0
        ExecutionBehaviour.AGGRESSIVE -> 60.0
    }

    /** True when the risk per trade exceeds 2%. */
    val needsExtendedConfirmation get() = riskPerTradePct > 2.0

    // ---- INR derivations ----
    val allocatedCapitalInr get() = allocatedCapitalUsd * usdInr
    // Example: 1000 USD at 83 INR gives 83,000 INR; 1% risk is 830 INR.
    val riskPerTradeInr get() = allocatedCapitalInr * riskPerTradePct / 100.0
    val dailyBudgetInr get() = allocatedCapitalInr * maxDailyLossPct / 100.0
    val weeklyBudgetInr get() = allocatedCapitalInr * maxWeeklyLossPct / 100.0
    // Whole losses at full risk before the daily budget is hit, e.g. 5% / 2% = 2.5 truncates to 2;
    // non-positive risk returns 0 instead of dividing.
    val lossesToDailyBudget get() = if (riskPerTradePct <= 0) 0 else (maxDailyLossPct / riskPerTradePct).toInt()

    // ---- setters that clamp to the package's risk band and the fixed ceilings ----
    fun withRiskPerTrade(pct: Double) = copy(riskPerTradePct = min(max(pct, pkg.minRiskPct.coerceAtLeast(0.1)), pkg.maxRiskPct.coerceAtMost(5.0)))
    // Daily budget is never below one trade's risk and never above 20%; it reads the current risk,
    // so set risk first.
    fun withDailyBudget(pct: Double) = copy(maxDailyLossPct = min(max(pct, riskPerTradePct), 20.0))
    // Weekly budget is never below the current daily budget and never above 40%, so set the daily
    // budget before this.
    fun withWeeklyBudget(pct: Double) = copy(maxWeeklyLossPct = min(max(pct, maxDailyLossPct), 40.0))
    fun withMaxOpenPositions(count: Int) = copy(maxOpenPositions = count.coerceIn(1, 8))
    fun withMaxTradesPerDay(count: Int) = copy(maxTradesPerDay = count.coerceIn(1, 20))
    fun withBehaviour(value: ExecutionBehaviour) = copy(behaviour = value)
    /** INR in, USD source of truth stored. */
    fun withCapitalInr(inr: Double) = copy(allocatedCapitalUsd = (inr / usdInr).coerceAtLeast(0.01))
}
