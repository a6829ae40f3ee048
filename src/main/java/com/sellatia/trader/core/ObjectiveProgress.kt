/*
 * Holds one period's target and achieved amounts, and derives the bar fill, the reached flag and
 * the shortfall from them.
 */
package com.sellatia.trader.core

/** Progress toward the objective for one period. */
data class ObjectiveProgress(
    val period: ObjectivePeriod,
    val targetPct: Double,
    val targetInr: Double,
    val achievedInr: Double,
    val achievedPct: Double,
) {
    /**
     * For example, 500 achieved of a 2000 target gives 0.25; a loss clamps to 0.
     */
    val fraction: Float get() = if (targetInr <= 0.0) 0f else (achievedInr / targetInr).toFloat().coerceIn(0f, 1f)
    val reached: Boolean get() = targetInr > 0.0 && achievedInr >= targetInr
    val remainingInr: Double get() = (targetInr - achievedInr).coerceAtLeast(0.0)
}
