/*
 * Folds a price tick into a candle list: a tick inside the last bar updates its high, low and
 * close, while a later tick appends a flat bar and trims to maxBars.
 */
package com.sellatia.trader.data

import com.sellatia.trader.core.Candle

object TerminalBars {
    fun fold(
        candles: List<Candle>,
        price: Double,
        atMillis: Long,
        barMillis: Long,
        maxBars: Int = 600
    ): List<Candle> {
        val last = candles.lastOrNull() ?: return candles
        if (!price.isFinite() || price <= 0) return candles
        if (barMillis <= 0 || atMillis < last.openTime) return candles

        // Counts whole bars elapsed. For example, openTime 0, barMillis 60000 and atMillis 150000
        // give 2, so the new bar opens at 120000.
        val step = (atMillis - last.openTime) / barMillis
        return if (step == 0L) {
            candles.dropLast(1) + last.copy(
                high = maxOf(last.high, price),
                low = minOf(last.low, price),
                close = price
            )
        } else {
            val opened = step * barMillis + last.openTime
            (candles + Candle(opened, price, price, price, price, 0.0)).takeLast(maxBars)
        }
    }
}
