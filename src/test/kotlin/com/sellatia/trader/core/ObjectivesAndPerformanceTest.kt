/*
 * Checks rupee objective progress, status text and setter clamping, plus trade statistics computed
 * on small sets whose results can be counted by hand.
 */
package com.sellatia.trader.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ObjectivesAndPerformanceTest {

    // 1,000 USD at 83 INR is 83,000 INR of capital.
    private val config = AgentPackage.default.defaultConfig(1_000.0, usdInr = 83.0)

    @Test
    fun progressIsInRupeesOfCapitalInPeriodOrderSkippingUnsetGoals() {
        // The arguments are day 10, week 999 and month 50 in USD. The daily target is 1.5% of
        // 83,000 = 1,245 INR, and 10 USD × 83 = 830 INR is 1% of capital. The unset weekly goal is
        // skipped, and the monthly target is 4% = 3,320 INR.
        val rows = ObjectiveTracker.progress(Objective(dailyPct = 1.5, monthlyPct = 4.0), config, 10.0, 999.0, 50.0)
        assertEquals(listOf(ObjectivePeriod.DAILY, ObjectivePeriod.MONTHLY), rows.map { it.period })
        val day = rows[0]
        assertEquals(1_245.0, day.targetInr, 1e-9)
        assertEquals(830.0, day.achievedInr, 1e-9)
        assertEquals(1.0, day.achievedPct, 1e-9)
        assertEquals(830.0 / 1_245.0, day.fraction.toDouble(), 1e-6)
        assertEquals(3_320.0, rows[1].targetInr, 1e-9)
        assertTrue(ObjectiveTracker.progress(Objective.NONE, config, 1.0, 1.0, 1.0).isEmpty())
    }

    @Test
    fun statusLineSpeaksOfTheDailyGoalFirst() {
        fun line(dayUsd: Double, objective: Objective = Objective(dailyPct = 1.0, weeklyPct = 2.0)) =
            ObjectiveTracker.statusLine(ObjectiveTracker.progress(objective, config, dayUsd, 0.0, 0.0))
        assertEquals("No objective set.", ObjectiveTracker.statusLine(emptyList()))
        // 10 USD reaches the 830 INR goal, a negative day reads as not started, and 5 USD shows as
        // 415 INR of 830.
        assertEquals("Daily objective 1.0% (${Money.rupees(830.0)}): reached.", line(10.0))
        assertEquals("Daily objective 1.0% (${Money.rupees(830.0)}): not yet started.", line(-5.0))
        assertEquals("Daily objective: ${Money.rupees(415.0)} of ${Money.rupees(830.0)}.", line(5.0))
        // With no daily goal set, the weekly goal leads the line.
        assertTrue(line(5.0, Objective(weeklyPct = 2.0)).startsWith("Weekly objective"))
    }

    @Test
    fun objectivesAreClampedToTheirBands() {
        // Each setter clamps to its band, and null clears the goal.
        val o = Objective().withDaily(15.0).withWeekly(0.1).withMonthly(80.0)
        assertEquals(Objective.MAX_DAILY, o.dailyPct!!, 0.0)
        assertEquals(Objective.MIN_WEEKLY, o.weeklyPct!!, 0.0)
        assertEquals(Objective.MAX_MONTHLY, o.monthlyPct!!, 0.0)
        assertEquals(null, o.withDaily(null).dailyPct)
    }

    private fun trade(pnl: Double, r: Double, confidence: Double, minutes: Long = 30) =
        ClosedTrade(1, "EURUSD", "EUR/USD", Direction.BUY, 0.1, 1.1, 1.1, pnl / 10, pnl, r, confidence, 0L, minutes * 60_000L, ExitReason.MANUAL)

    @Test
    fun statsCountBreakEvenAsLossAndDrawdownFromTheRunningPeak() {
        // P&L +100, −50, 0, +200. Break-even counts as a loss: 2 wins and 2 losses. Profit factor
        // 300/50 = 6. Expectancy (1 − 0.5 + 0 + 2)/4 = 0.625R. Equity peaks at 1,100 and then dips
        // 50. Holds average (30·3 + 90)/4 = 45 minutes.
        val trades = listOf(trade(100.0, 1.0, 65.0), trade(-50.0, -0.5, 70.0), trade(0.0, 0.0, 85.0), trade(200.0, 2.0, 55.0, 90))
        val s = Performance.of(trades, 1_000.0)
        assertEquals(2, s.wins); assertEquals(2, s.losses)
        assertEquals(50.0, s.winRatePct, 1e-9)
        assertEquals(6.0, s.profitFactor, 1e-9)
        assertEquals(250.0, s.netPnl, 1e-9)
        assertEquals(0.625, s.expectancyR, 1e-9)
        assertEquals(25.0, s.avgLossUsd, 1e-9)
        assertEquals(-50.0, s.worstTradeUsd, 0.0)
        assertEquals(50.0 / 1_100.0 * 100.0, s.maxDrawdownPct, 1e-9)
        assertEquals(45L, s.avgHoldMinutes)
        assertEquals(listOf("<60%" to 100.0, "60-70%" to 100.0, "70-80%" to 0.0, "80%+" to 0.0), Performance.winRateByConfidence(trades))
    }

    @Test
    fun edgeCasesNeverDivideByZero() {
        // An empty list gives EMPTY, and no losing trades gives an infinite profit factor. The
        // starting balance counts as the first peak, so a 100 loss on 1,000 is a 10% drawdown.
        // Exactly 80 confidence falls into 80%+, and empty buckets are left out.
        assertEquals(PerformanceStats.EMPTY, Performance.of(emptyList(), 1_000.0))
        assertEquals(Double.POSITIVE_INFINITY, Performance.of(listOf(trade(10.0, 1.0, 70.0)), 1_000.0).profitFactor, 0.0)
        assertEquals(10.0, Performance.maxDrawdownPct(Performance.equityCurve(listOf(trade(-100.0, -1.0, 70.0)), 1_000.0)), 1e-9)
        assertEquals(listOf("80%+" to 100.0), Performance.winRateByConfidence(listOf(trade(5.0, 1.0, 80.0))))
    }
}
