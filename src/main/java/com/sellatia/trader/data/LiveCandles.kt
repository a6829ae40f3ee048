package com.sellatia.trader.data

import com.sellatia.trader.core.Candle

/**
 * Keeps a live candle series moving: updates the still-forming last candle from ticks and rolls a fresh
 * candle when a timeframe boundary passes, so candles form in real time.
 */
object LiveCandles {

    /**
     * Unlisted timeframes fall back to 15 minutes, so the bar length is never zero for floorMod.
     */
    fun timeframeMillis(timeframe: String): Long = when (timeframe.uppercase()) {
        "1M" -> 60_000L
        "5M" -> 300_000L
        "15M" -> 900_000L
        "30M" -> 1_800_000L
        "1H" -> 3_600_000L
        "4H" -> 14_400_000L
        "1D" -> 86_400_000L
        else -> 900_000L                     // default 15M
    }

    /** Floors [atMillis] to the bar open it belongs to at this timeframe (handles pre-1970 safely). */
    fun barOpenTime(atMillis: Long, barMillis: Long): Long =
        atMillis - Math.floorMod(atMillis, barMillis)

    /**
     * Folds one [price] tick into the series: starts a fresh candle when the tick falls in a NEW bar after
     * the last one, else extends the last candle's high/low/close. Returns the same (identical) list when
     * nothing changed. A new bar trims the series to the most recent [maxBars].
     */
    fun applyTick(
        candles: List<Candle>,
        price: Double,
        atMillis: Long,
        timeframe: String,
        maxBars: Int = 600,
    ): List<Candle> {
        // NaN needs its own check because NaN <= 0.0 is false; bad prices leave the series
        // untouched.
        if (price <= 0.0 || price.isNaN()) return candles
        val barMillis = timeframeMillis(timeframe)
        // Worked example: a tick at 125_000 ms on 1M (60_000) floors to open 120_000. floorMod
        // also floors negative times downward.
        val openTime = barOpenTime(atMillis, barMillis)
        // An empty series starts as one bar from this tick.
        val last = candles.lastOrNull() ?: return listOf(Candle(openTime, price, price, price, price))
        if (openTime < last.openTime) return candles                       // late tick for an old bar — ignore
        return if (openTime != last.openTime) {                            // new bar → roll forward
            (candles + Candle(openTime, price, price, price, price)).takeLast(maxBars)
        } else {                                                           // same bar → tick high/low/close
            val updated = last.copy(
                high = maxOf(last.high, price),
                low = minOf(last.low, price),
                close = price,
            )
            // Returning the same instance when nothing changed lets callers detect a no-op by
            // identity.
            if (updated == last) candles else candles.dropLast(1) + updated
        }
    }

    /**
     * Merges a [candle]: replaces the bar with the same open time, or adds it in chronological order
     * and trims the series to [maxBars].
     */
    fun applyCandle(candles: List<Candle>, candle: Candle, maxBars: Int = 600): List<Candle> {
        val index = candles.indexOfFirst { it.openTime == candle.openTime }
        return when {
            index >= 0 -> candles.toMutableList().also { it[index] = candle }
            // An older unmatched bar is placed by sorting. A newer one is appended, which keeps
            // chronological order.
            candles.isNotEmpty() && candle.openTime <= candles.last().openTime ->
                (candles + candle).sortedBy { it.openTime }.takeLast(maxBars)
            else -> (candles + candle).takeLast(maxBars)
        }
    }
}
