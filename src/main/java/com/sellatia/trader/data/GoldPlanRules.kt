/*
 * Holds optional gold plan limits and turns them into display strings, each falling back to a dash
 * when its value is null. Sizing wording depends on lotMode being exactly "FIXED".
 */
package com.sellatia.trader.data

data class GoldPlanRules(
    val instrument: String? = null,
    val lotMode: String? = null,
    val fixedLotSize: Double? = null,
    val timeframes: List<String> = emptyList(),
    val riskModes: List<String> = emptyList(),
    val riskModePct: Map<String, Double> = emptyMap(),
    val dailyLossStopPct: Double? = null,
    val stopAfterConsecutiveLosses: Int? = null,
    val minAccountBalanceUsd: Double? = null,
    val suggestedAccountBalanceUsd: Double? = null,
    val profitLockAtBreakeven: Boolean? = null,
    val includesSwingRules: Boolean? = null,
) {
    val isFixedLot: Boolean get() = lotMode == "FIXED"

    /** Fixed lot size, or each risk mode with its percentage, joined. */
    val sizingText: String get() {
        // A null fixedLotSize still reports fixed mode, only without a number.
        if (isFixedLot) return fixedLotSize?.let { "Fixed ${PlanFormat.number(it)} lot every trade" } ?: "Fixed lot"
        // Order follows riskModes when given, else sorted riskModePct keys; modes lacking a
        // percentage drop out, so riskModes [A, B] with only B mapped yields one entry.
        val modes = (if (riskModes.isEmpty()) riskModePct.keys.sorted() else riskModes)
            .mapNotNull { m -> riskModePct[m]?.let { "${PlanFormat.words(m)} ${PlanFormat.percent(it)}" } }
        // With no percentages matched, show lotMode in word form instead.
        if (modes.isEmpty()) return lotMode?.let { PlanFormat.words(it) } ?: "—"
        return modes.joinToString(" · ") + " of balance per trade"
    }

    val dailyLossText: String get() = dailyLossStopPct?.let { "${PlanFormat.percent(it)} of balance" } ?: "—"
    val minBalanceText: String get() = minAccountBalanceUsd?.let { PlanFormat.money(it, "USD") } ?: "—"
    val lossStreakText: String get() = stopAfterConsecutiveLosses?.let { "After $it losses in a row" } ?: "—"
}
