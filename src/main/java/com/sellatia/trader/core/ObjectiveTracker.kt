/*
 * Turns the trader's chosen percentages into INR targets for each period and pairs each target
 * with that period's P&L, converted using config.usdInr. statusLine then reads the list that
 * progress builds. The list has entries only for periods whose percentage is set, in daily,
 * weekly, monthly order.
 */
package com.sellatia.trader.core

/** Tracks progress toward the trader-selected daily/weekly/monthly targets. */
object ObjectiveTracker {

    fun progress(
        objective: Objective,
        config: AgentConfig,
        dayPnlUsd: Double,
        weekPnlUsd: Double,
        monthPnlUsd: Double,
    ): List<ObjectiveProgress> {
        val capital = config.allocatedCapitalInr
        val out = ArrayList<ObjectiveProgress>(3)
        objective.dailyPct?.let { out.add(build(ObjectivePeriod.DAILY, it, capital, Money.inr(dayPnlUsd, config.usdInr))) }
        objective.weeklyPct?.let { out.add(build(ObjectivePeriod.WEEKLY, it, capital, Money.inr(weekPnlUsd, config.usdInr))) }
        objective.monthlyPct?.let { out.add(build(ObjectivePeriod.MONTHLY, it, capital, Money.inr(monthPnlUsd, config.usdInr))) }
        return out
    }

    private fun build(period: ObjectivePeriod, pct: Double, capitalInr: Double, achievedInr: Double): ObjectiveProgress {
        // Both the target and the achieved percentage are relative to allocated capital. For
        // example, 100000 capital at 2% gives a 2000 target, and 500 achieved gives 0.5%. Zero
        // capital yields 0% achieved instead of dividing by zero.
        val target = capitalInr * pct / 100.0
        return ObjectiveProgress(period, pct, target, achievedInr, if (capitalInr > 0) achievedInr / capitalInr * 100.0 else 0.0)
    }

    /** One-line summary of where the trader stands vs the daily goal (or the first set goal). */
    fun statusLine(progress: List<ObjectiveProgress>): String {
        if (progress.isEmpty()) return "No objective set."
        // Daily is preferred; otherwise the first entry is used, which is weekly if set, else
        // monthly.
        val d = progress.firstOrNull { it.period == ObjectivePeriod.DAILY } ?: progress.first()
        return when {
            d.reached -> "${d.period.label} objective ${Fmt.decimals(d.targetPct, 1)}% (${Money.rupees(d.targetInr)}): reached."
            d.achievedInr <= 0.0 -> "${d.period.label} objective ${Fmt.decimals(d.targetPct, 1)}% (${Money.rupees(d.targetInr)}): not yet started."
            else -> "${d.period.label} objective: ${Money.rupees(d.achievedInr)} of ${Money.rupees(d.targetInr)}."
        }
    }
}
