/*
 * Pins each Indicators function to values worked out by hand on tiny series, along with the input
 * length below which it returns empty or null. It also checks the order in which
 * StrategyEngine.regimeOf tests its conditions, by overriding adx and atrExpansion on one
 * snapshot.
 */
package com.sellatia.trader.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IndicatorsTest {

    /**
     * Open equals close, and bars are one minute apart, keyed by index.
     */
    private fun bar(high: Double, low: Double, close: Double, i: Int = 0) = Candle(i * 60_000L, close, high, low, close)

    private fun assertList(expected: List<Double>, actual: List<Double>) {
        assertEquals(expected.size, actual.size)
        expected.indices.forEach { assertEquals(expected[it], actual[it], 1e-9) }
    }

    @Test
    fun emaIsSeededWithTheSimpleAverage() {
        // EMA(3) of 1..5 is seeded with the mean of 1, 2, 3 = 2, then uses k = 0.5: 2 + 0.5·(4 −
        // 2) = 3 and 3 + 0.5·(5 − 3) = 4. With fewer values than the period, the result is empty.
        assertList(listOf(2.0, 3.0, 4.0), Indicators.ema(listOf(1.0, 2.0, 3.0, 4.0, 5.0), 3))
        assertTrue(Indicators.ema(listOf(1.0, 2.0), 3).isEmpty())
    }

    @Test
    fun rsiFollowsWildersSmoothing() {
        // The changes are +1, −1, +2. The seed averages give gain 0.5 and loss 0.5, so RSI 50.
        // Next, gain = (0.5 + 2)/2 = 1.25 and loss = 0.25, so RS = 5 and RSI = 100 − 100/6. No
        // losses gives 100, and no movement gives 50.
        assertList(listOf(50.0, 100.0 - 100.0 / 6.0), Indicators.rsi(listOf(1.0, 2.0, 1.0, 3.0), 2))
        assertList(listOf(100.0), Indicators.rsi(listOf(1.0, 2.0, 3.0), 2))
        assertList(listOf(50.0), Indicators.rsi(listOf(5.0, 5.0, 5.0), 2))
        assertTrue(Indicators.rsi(listOf(1.0, 2.0), 2).isEmpty())
    }

    @Test
    fun macdOfAStraightLineIsTheLagGapWithAFlatHistogram() {
        // On a straight line each EMA lags by (period - 1) / 2, so fast - slow = (26 - 12) / 2.
        val m = Indicators.macd((0 until 60).map { it.toDouble() })
        // The slow EMA's first value comes at index 25 and the 9-period signal line drops 8 more
        // values, leaving 27 histogram values from 60 closes. 25 closes gives an empty result.
        assertEquals(60 - 25 - 8, m.histogram.size)
        m.macd.forEach { assertEquals(7.0, it, 1e-9) }
        m.histogram.forEach { assertEquals(0.0, it, 1e-9) }
        assertTrue(Indicators.macd((0 until 25).map { it.toDouble() }).isEmpty())
    }

    @Test
    fun atrUsesTheTrueRangeAcrossGaps() {
        val candles = listOf(bar(11.0, 9.0, 10.0), bar(15.0, 13.0, 14.0), bar(14.0, 13.0, 13.5))
        // The true ranges are 2, then max(2, |15 − 10|, |13 − 10|) = 5, then max(1, 0, |13 − 14|)
        // = 1. The ATR starts at the mean (2 + 5)/2 = 3.5, then smooths to (3.5 + 1)/2 = 2.25.
        assertList(listOf(3.5, 2.25), Indicators.atr(candles, 2))
    }

    @Test
    fun bollingerUsesThePopulationDeviation() {
        // The mean is 5 and the population variance is 32/8 = 4, so the deviation is 2 and the
        // bands are 5 ± 4. percentB(7) = (7 − 1)/8 = 0.75. A zero-width band gives 0.5.
        val b = Indicators.bollinger(listOf(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0), 8, 2.0)!!
        assertEquals(9.0, b.upper, 1e-9); assertEquals(5.0, b.middle, 1e-9); assertEquals(1.0, b.lower, 1e-9)
        assertEquals(0.75, b.percentB(7.0), 1e-9)
        assertEquals(0.5, Indicators.bollinger(listOf(3.0, 3.0), 2)!!.percentB(10.0), 1e-9)
        assertNull(Indicators.bollinger(listOf(1.0), 2))
    }

    @Test
    fun stochasticKIsTheLastCloseInItsRangeAndDTheAverage() {
        val candles = listOf(5.0, 10.0, 0.0, 10.0).mapIndexed { i, c -> bar(10.0, 0.0, c, i) }
        // Over the last 3 bars (range 0..10), the close of 10 gives %K 100. The previous %K, at
        // close 0, is 0, so %D = 50. Three bars are too few for both averages.
        val s = Indicators.stochastic(candles, 3, 2)!!
        assertEquals(100.0, s.k, 1e-9)
        assertEquals(50.0, s.d, 1e-9)
        assertNull(Indicators.stochastic(candles.take(3), 3, 2))
    }

    @Test
    fun adxReadsAOneWayTrendAsFullStrength() {
        val rising = (0 until 29).map { bar(it + 1.0, it - 1.0, it.toDouble(), it) }
        // Each bar's high and low rise by 1, so only positive directional movement occurs and DX
        // is 100 throughout. 29 = 2·14 + 1 bars is the minimum.
        assertEquals(100.0, Indicators.adx(rising, 14)!!, 1e-9)
        assertNull(Indicators.adx(rising.take(28), 14))
    }

    @Test
    fun donchianLeavesOutTheLastBarSoItCanBreakOut() {
        // The last bar is excluded from the window. Bars 2–4 have highs 12, 13, 14 and lows 3, 2,
        // 1, which gives 14 and 1.
        val candles = (0 until 5).map { bar(10.0 + it, 5.0 - it, 7.0, it) } + bar(100.0, 0.0, 99.0, 5)
        val d = Indicators.donchian(candles, 3)!!
        assertEquals(14.0, d.upper, 1e-9)
        assertEquals(1.0, d.lower, 1e-9)
    }

    @Test
    fun normalisedSlopeIsPerBarOverTheAverage() {
        // A slope of 1 per bar over a mean of 2 gives 0.5. Fewer values than the period gives 0.
        assertEquals(0.5, Indicators.normalisedSlope(listOf(1.0, 2.0, 3.0), 3), 1e-9)
        assertEquals(0.0, Indicators.normalisedSlope(listOf(4.0), 3), 0.0)
    }

    @Test
    fun regimeOrderPutsStrongTrendThenVolatilityFirst() {
        val base = StrategyEngine.snapshot((0 until 120).map { i ->
            val c = 1.1 + (if (i % 2 == 0) 0.001 else -0.001); bar(c + 0.0005, c - 0.0005, c, i)
        })!!
        // With ADX 32, even a 2.0 ATR expansion still reads STRONG_TREND, so the strong-trend
        // check comes before the volatility check.
        assertEquals(MarketRegime.STRONG_TREND, StrategyEngine.regimeOf(base.copy(adx = 32.0, atrExpansion = 2.0)))
        assertEquals(MarketRegime.VOLATILE, StrategyEngine.regimeOf(base.copy(adx = 25.0, atrExpansion = 1.55)))
        assertEquals(MarketRegime.TREND, StrategyEngine.regimeOf(base.copy(adx = 22.0, atrExpansion = 0.5)))
        assertEquals(MarketRegime.QUIET, StrategyEngine.regimeOf(base.copy(adx = 10.0, atrExpansion = 0.72)))
        assertEquals(MarketRegime.RANGE, StrategyEngine.regimeOf(base.copy(adx = 10.0, atrExpansion = 1.0)))
    }
}
