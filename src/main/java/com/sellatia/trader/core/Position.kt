/*
 * Immutable open trade holding entry, stops, target and peak price, which converts an exit price
 * into pips, dollars and R-multiples.
 */
package com.sellatia.trader.core

import kotlin.math.abs

data class Position(
    val id: Long,
    val symbol: String,
    val display: String,
    val direction: Direction,
    val lots: Double,
    val entryPrice: Double,
    val stopLoss: Double,
    val takeProfit: Double,
    val initialStop: Double,
    val riskUsd: Double,
    val marginUsd: Double,
    val confidence: Double,
    val openedAt: Long,
    val openReason: String,
    val breakEvenMoved: Boolean = false,
    val peakPrice: Double = entryPrice,
) {
    fun pips(instrument: Instrument, exitPrice: Double): Double =
        (exitPrice - entryPrice) * direction.sign / instrument.pipSize

    /**
     * Pip value is taken at the exit price and scaled by lots.
     */
    fun pnlUsd(instrument: Instrument, exitPrice: Double): Double =
        pips(instrument, exitPrice) * instrument.pipValuePerLotUsd(exitPrice) * lots

    /** Share of the initial risk, in R; >0 is in profit, <0 is in loss. */
    fun rMultiple(instrument: Instrument, exitPrice: Double): Double {
        // Uses initialStop, not stopLoss, so a moved stop keeps 1R fixed; with sign 1, entry
        // 1.1000, stop 1.0950 and exit 1.1100 give 2.0.
        val riskDistance = abs(entryPrice - initialStop)
        if (riskDistance <= 0.0) return 0.0
        return (exitPrice - entryPrice) * direction.sign / riskDistance
    }
}
