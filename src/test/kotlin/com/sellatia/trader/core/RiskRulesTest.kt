/*
 * Exercises RiskManager's position sizing, its ordered vetoes and its trailing stop, together with
 * the clamping AgentConfig setters. All use AI_DAILY_TRADER defaults on 10,000 USD.
 */
package com.sellatia.trader.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RiskRulesTest {

    private val eur = Instruments.EURUSD
    private val daily = AgentPackage.AI_DAILY_TRADER.defaultConfig(10_000.0)

    @Test
    fun sizeRisksThePackagePercentOfEquityAtTheStop() {
        // 10,000 at 1% is 100 USD; a 50-pip stop at 10 USD a pip a lot gives 0.2 lots.
        val s = RiskManager.size(eur, 10_000.0, daily, 1.1000, 1.0950, 0.0)
        assertTrue(s.isTradable)
        assertEquals(0.2, s.lots, 1e-9)
        assertEquals(100.0, s.riskUsd, 1e-6)
        // Margin is lots × 100,000 units × price ÷ leverage.
        assertEquals(0.2 * 100_000 * 1.1 / daily.leverage, s.marginUsd, 1e-6)
        assertFalse(s.cappedByMargin)
    }

    @Test
    fun sizeRefusesWhatMarginOrTheMinimumLotCannotCarry() {
        // With 3,990 USD of margin already in use, the trade cannot be carried, so it is refused
        // with NoMargin and marked as capped by margin.
        val noMargin = RiskManager.size(eur, 10_000.0, daily, 1.1000, 1.0950, marginAlreadyUsed = 3_990.0)
        assertEquals(RiskManager.Veto.NoMargin.reason, noMargin.rejection)
        assertTrue(noMargin.cappedByMargin && !noMargin.isTradable)
        // 10 USD of equity cannot risk enough for the minimum lot, and a stop at the entry price
        // has no distance. Both are rejected as TooSmall.
        assertEquals(RiskManager.Veto.TooSmall.reason, RiskManager.size(eur, 10.0, daily, 1.1000, 1.0950, 0.0).rejection)
        assertEquals(RiskManager.Veto.TooSmall.reason, RiskManager.size(eur, 10_000.0, daily, 1.1000, 1.1000, 0.0).rejection)
        // Lots are truncated down to hundredths, so 0.239999 becomes 0.23, not 0.24.
        assertEquals(0.29, RiskManager.roundLots(0.29), 0.0)
        assertEquals(0.23, RiskManager.roundLots(0.239999), 0.0)
    }

    private fun signal(action: SignalAction = SignalAction.BUY, confidence: Double = 80.0, symbol: String = "EURUSD") = TradeSignal(
        symbol, symbol, action, confidence, 0.5, 1.0, 1.1, 1.1, 1.098, listOf(1.102, 1.104), 0.001, 10.0, 20.0, 20.0, 2.0,
        MarketRegime.TREND, emptyList(), emptyList(), 0L,
    )

    private fun position(symbol: String) = Position(1, symbol, symbol, Direction.BUY, 0.1, 1.0, 0.9, 1.2, 0.9, 10.0, 10.0, 80.0, 0L, "")

    @Test
    fun vetoesRunInOrderAndTheLossLimitsComeFirst() {
        val full = List(daily.maxOpenPositions) { position("S$it") }
        // By default every check passes. Each case below keeps all later breaches active, so the
        // assertions prove which veto is checked first.
        fun veto(positions: List<Position> = emptyList(), day: Double = 0.0, week: Double = 0.0, trades: Int = 0, s: TradeSignal = signal(), spread: Double = 1.0) =
            RiskManager.veto(s, daily, positions, day, spread, week, trades)
        assertEquals(RiskManager.Veto.DailyLossLimit, veto(full, day = -daily.maxDailyLossPct, week = -99.0, trades = 99))
        assertEquals(RiskManager.Veto.WeeklyLossLimit, veto(full, week = -daily.maxWeeklyLossPct, trades = 99))
        assertEquals(RiskManager.Veto.TradeLimitReached, veto(full, trades = daily.maxTradesPerDay))
        assertEquals(RiskManager.Veto.MaxPositions, veto(full))
        assertEquals(RiskManager.Veto.AlreadyOpen, veto(listOf(position("EURUSD"))))
        assertEquals(RiskManager.Veto.LowConfidence, veto(s = signal(confidence = daily.minConfidence - 0.1)))
        // A HOLD signal is vetoed as low confidence even at 99.
        assertEquals(RiskManager.Veto.LowConfidence, veto(s = signal(SignalAction.HOLD, 99.0)))
        // Spread above 35% of the 20-pip target kills the trade.
        assertEquals(RiskManager.Veto.SpreadTooWide, veto(spread = 7.01))
        // A 7.0-pip spread, exactly 35% of the 20-pip target, is still allowed.
        assertNull(veto(spread = 7.0))
    }

    @Test
    fun stopsMoveToBreakEvenThenTrailAndNeverLoosen() {
        // A long entered at 1.1000 with its stop 20 pips below, at 1.0980.
        val long = Position(1, "EURUSD", "EUR/USD", Direction.BUY, 0.1, 1.1000, 1.0980, 1.1044, 1.0980, 20.0, 110.0, 80.0, 0L, "")
        // At +10 pips the stop stays put. At +14 it moves to break-even plus 1 pip (1.1001). At
        // +28 it trails 15 pips behind (1.1013), but an existing stop of 1.1020 is never loosened.
        assertEquals(1.0980, RiskManager.trailStop(long, daily, 1.1010), 1e-12)
        assertEquals(1.1001, RiskManager.trailStop(long, daily, 1.1014), 1e-9)
        assertEquals(1.1028 - 0.0015, RiskManager.trailStop(long, daily, 1.1028), 1e-9)
        assertEquals(1.1020, RiskManager.trailStop(long.copy(stopLoss = 1.1020), daily, 1.1028), 1e-12)
        val short = long.copy(direction = Direction.SELL, stopLoss = 1.1020, initialStop = 1.1020)
        // The mirrored short, at 1.0986, moves its stop to 1.0999.
        assertEquals(1.0999, RiskManager.trailStop(short, daily, 1.0986), 1e-9)
    }

    @Test
    fun configSettersClampToThePackageBandAndToEachOther() {
        // Risk per trade clamps to the package band. The daily budget cannot fall below risk per
        // trade, the weekly budget cannot fall below the daily one, and open positions are capped
        // at 8.
        assertEquals(AgentPackage.AI_DAILY_TRADER.maxRiskPct, daily.withRiskPerTrade(10.0).riskPerTradePct, 0.0)
        assertEquals(AgentPackage.AI_DAILY_TRADER.minRiskPct, daily.withRiskPerTrade(0.0).riskPerTradePct, 0.0)
        assertEquals(daily.riskPerTradePct, daily.withDailyBudget(0.1).maxDailyLossPct, 0.0)
        assertEquals(daily.maxDailyLossPct, daily.withWeeklyBudget(0.1).maxWeeklyLossPct, 0.0)
        assertEquals(8, daily.withMaxOpenPositions(50).maxOpenPositions)
        assertTrue(AgentPackage.AI_ACTIVE.defaultConfig(1_000.0).needsExtendedConfirmation)
        assertFalse(daily.needsExtendedConfirmation)
    }
}
