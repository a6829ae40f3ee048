package com.sellatia.trader.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Technical indicators over oldest-first series. Each series result starts at the first bar with
 * a full look-back, so it is shorter than its input; too little data gives an empty list or null.
 */
object Indicators {

    data class Macd(val macd: List<Double>, val signal: List<Double>, val histogram: List<Double>) {
        fun isEmpty(): Boolean = histogram.isEmpty()
    }

    data class Bands(val upper: Double, val middle: Double, val lower: Double) {
        /** 0 at the lower band, 1 at the upper; a flat band reads as the middle. */
        fun percentB(price: Double): Double = if (upper > lower) (price - lower) / (upper - lower) else 0.5
    }

    data class Stochastic(val k: Double, val d: Double)

    data class Donchian(val upper: Double, val lower: Double)

    /** Exponential moving average, seeded with the simple average of the first [period] values. */
    fun ema(values: List<Double>, period: Int): List<Double> {
        if (period <= 0 || values.size < period) return emptyList()
        val alpha = 2.0 / (period + 1)
        var e = values.subList(0, period).average()
        val out = ArrayList<Double>(values.size - period + 1)
        out += e
        for (i in period until values.size) {
            e += alpha * (values[i] - e)
            out += e
        }
        return out
    }

    /** Wilder's RSI, 0..100. */
    fun rsi(values: List<Double>, period: Int = 14): List<Double> {
        if (period <= 0 || values.size <= period) return emptyList()
        var gain = 0.0
        var loss = 0.0
        for (i in 1..period) {
            val change = values[i] - values[i - 1]
            if (change > 0) gain += change else loss -= change
        }
        gain /= period
        loss /= period
        val out = ArrayList<Double>(values.size - period)
        out += rsiOf(gain, loss)
        for (i in period + 1 until values.size) {
            val change = values[i] - values[i - 1]
            gain = (gain * (period - 1) + max(change, 0.0)) / period
            loss = (loss * (period - 1) + max(-change, 0.0)) / period
            out += rsiOf(gain, loss)
        }
        return out
    }

    private fun rsiOf(gain: Double, loss: Double): Double = when {
        loss == 0.0 && gain == 0.0 -> 50.0
        loss == 0.0 -> 100.0
        else -> 100.0 - 100.0 / (1.0 + gain / loss)
    }

    /** MACD line (fast EMA − slow EMA), its signal EMA and the histogram, all aligned to the signal. */
    fun macd(values: List<Double>, fast: Int = 12, slow: Int = 26, signal: Int = 9): Macd {
        val slowEma = ema(values, slow)
        val fastEma = ema(values, fast)
        if (slowEma.isEmpty()) return Macd(emptyList(), emptyList(), emptyList())
        // fastEma starts slow - fast bars earlier than slowEma.
        val line = slowEma.indices.map { fastEma[it + slow - fast] - slowEma[it] }
        val sig = ema(line, signal)
        val macdLine = line.takeLast(sig.size)
        return Macd(macdLine, sig, macdLine.indices.map { macdLine[it] - sig[it] })
    }

    /** Wilder's average true range. */
    fun atr(candles: List<Candle>, period: Int = 14): List<Double> {
        if (period <= 0 || candles.size < period) return emptyList()
        val tr = candles.indices.map { i ->
            val c = candles[i]
            if (i == 0) c.high - c.low
            else {
                val prev = candles[i - 1].close
                maxOf(c.high - c.low, abs(c.high - prev), abs(c.low - prev))
            }
        }
        var a = tr.subList(0, period).average()
        val out = ArrayList<Double>(candles.size - period + 1)
        out += a
        for (i in period until tr.size) {
            a = (a * (period - 1) + tr[i]) / period
            out += a
        }
        return out
    }

    /** Bollinger bands: simple average of the last [period] values ± [width] standard deviations. */
    fun bollinger(values: List<Double>, period: Int = 20, width: Double = 2.0): Bands? {
        if (period <= 0 || values.size < period) return null
        val window = values.takeLast(period)
        val mean = window.average()
        val sd = sqrt(window.sumOf { (it - mean) * (it - mean) } / period)
        return Bands(mean + width * sd, mean, mean - width * sd)
    }

    /** %K of the last [kPeriod] bars, and %D as the average of the last [dPeriod] %K values. */
    fun stochastic(candles: List<Candle>, kPeriod: Int = 14, dPeriod: Int = 3): Stochastic? {
        if (kPeriod <= 0 || dPeriod <= 0 || candles.size < kPeriod + dPeriod - 1) return null
        val ks = (candles.size - dPeriod until candles.size).map { end ->
            val window = candles.subList(end - kPeriod + 1, end + 1)
            val high = window.maxOf { it.high }
            val low = window.minOf { it.low }
            if (high > low) (candles[end].close - low) / (high - low) * 100.0 else 50.0
        }
        return Stochastic(ks.last(), ks.average())
    }

    /** Wilder's ADX: trend strength 0..100, without direction. */
    fun adx(candles: List<Candle>, period: Int = 14): Double? {
        if (period <= 0 || candles.size < 2 * period + 1) return null
        var trS = 0.0
        var plusS = 0.0
        var minusS = 0.0
        val dx = ArrayList<Double>()
        for (i in 1 until candles.size) {
            val c = candles[i]
            val p = candles[i - 1]
            val up = c.high - p.high
            val down = p.low - c.low
            val plusDm = if (up > down && up > 0) up else 0.0
            val minusDm = if (down > up && down > 0) down else 0.0
            val tr = maxOf(c.high - c.low, abs(c.high - p.close), abs(c.low - p.close))
            if (i <= period) {
                trS += tr; plusS += plusDm; minusS += minusDm
                if (i < period) continue
            } else {
                trS = trS - trS / period + tr
                plusS = plusS - plusS / period + plusDm
                minusS = minusS - minusS / period + minusDm
            }
            val plusDi = if (trS > 0) plusS / trS * 100.0 else 0.0
            val minusDi = if (trS > 0) minusS / trS * 100.0 else 0.0
            val sum = plusDi + minusDi
            dx += if (sum > 0) abs(plusDi - minusDi) / sum * 100.0 else 0.0
        }
        if (dx.size < period) return null
        var result = dx.subList(0, period).average()
        for (i in period until dx.size) result = (result * (period - 1) + dx[i]) / period
        return result
    }

    /** Highest high and lowest low of the [period] bars before the last one, so the last bar can break out. */
    fun donchian(candles: List<Candle>, period: Int = 20): Donchian? {
        if (period <= 0 || candles.size < period + 1) return null
        val window = candles.subList(candles.size - 1 - period, candles.size - 1)
        return Donchian(window.maxOf { it.high }, window.minOf { it.low })
    }

    /** Least-squares slope of the last [period] values per bar, as a fraction of their average. */
    fun normalisedSlope(values: List<Double>, period: Int = 50): Double {
        val window = values.takeLast(period)
        val n = window.size
        if (n < 2) return 0.0
        val meanX = (n - 1) / 2.0
        val meanY = window.average()
        var num = 0.0
        var den = 0.0
        window.forEachIndexed { i, y ->
            num += (i - meanX) * (y - meanY)
            den += (i - meanX) * (i - meanX)
        }
        return if (den > 0 && meanY != 0.0) num / den / meanY else 0.0
    }
}
