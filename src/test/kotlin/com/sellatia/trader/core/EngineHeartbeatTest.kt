/*
 * Tests the simulated trading loop end to end. A SimulatedBrokerGateway ticks prices,
 * StrategyEngine.analyse turns each instrument's candles into an optional signal, and
 * TradingEngine.step takes the per-symbol MarketFrame map to open, manage and close positions. The
 * later tests build quotes and signals by hand at a fixed clock t0. They check how stops and
 * targets fill, and that the daily loss limit halts trading until the next day. Each test builds
 * its own engine, and calls to it run in time order.
 */
package com.sellatia.trader.core

import com.sellatia.trader.broker.BrokerGateway
import com.sellatia.trader.broker.SimulatedBrokerGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The simulated terminal's heartbeat: gateway tick -> StrategyEngine.analyse -> TradingEngine.step. */
class EngineHeartbeatTest {

    /**
     * Builds one MarketFrame per gateway instrument from the current quote and a fresh analysis of
     * that symbol's candles. getValue throws if an instrument has no quote, so a missing quote
     * fails the test instead of dropping the symbol.
     */
    private fun frames(gateway: SimulatedBrokerGateway, config: AgentConfig): Map<String, MarketFrame> {
        val quotes = gateway.quotes()
        return gateway.instruments().associate { inst ->
            inst.symbol to MarketFrame(inst, quotes.getValue(inst.symbol),
                StrategyEngine.analyse(inst, gateway.candles(inst.symbol), config, gateway.now()))
        }
    }

    @Test
    fun heartbeatTurnsPricesIntoSignalsAndRiskManagedTrades() {
        val gateway = SimulatedBrokerGateway()
        val config = AgentPackage.AI_ACTIVE.defaultConfig(10_000.0)
        val engine = TradingEngine(10_000.0, config, gateway.now()).apply { autoTradeEnabled = true }
        val signals = mutableListOf<TradeSignal>()
        val opened = mutableListOf<BotEvent>()
        // Runs 120 rounds of 12 ticks. The assertion below shows that 12 ticks move the clock
        // exactly 60,000 ms, so each round is one simulated minute and the run covers two hours.
        repeat(120) {
            val before = gateway.now()
            repeat(12) { gateway.tick() }
            assertEquals(before + 60_000L, gateway.now())
            val frames = frames(gateway, config)
            signals += frames.values.mapNotNull { it.signal }
            // Only OPEN events are kept, for the check that autopilot opened at least one trade.
            opened += engine.step(gateway.now(), frames).filter { it.kind == BotEvent.Kind.OPEN }
            assertTrue(engine.positions.size <= config.maxOpenPositions)
            // Every frame passed to step must be counted as scanned, including frames that carry
            // no signal.
            assertEquals(frames.size, engine.lastScan.scanned)
        }
        val directional = signals.filter { it.action != SignalAction.HOLD }
        assertTrue("no directional signal", directional.isNotEmpty())
        directional.forEach { s ->
            val sign = s.direction!!.sign
            // Multiplying by the direction's sign lets one inequality cover both buys and sells:
            // the stop sits on the losing side of entry and the target on the winning side.
            assertTrue(sign * (s.entry - s.stopLoss) > 0 && sign * (s.takeProfit - s.entry) > 0)
            assertTrue(s.confidence in 0.0..99.0)
        }
        assertTrue("the autopilot opened nothing", opened.isNotEmpty())
        // Every lot size, on open and closed trades alike, must reach the minimum lot.
        assertTrue((engine.positions.map { it.lots } + engine.history.map { it.lots }).all { it >= RiskManager.MIN_LOTS })
        // Sized so hitting the stop loses no more than the per-trade risk of equity.
        assertTrue(engine.positions.all { it.riskUsd <= engine.peakEquity * config.riskPerTradePct / 100.0 + 1e-9 })
    }

    @Test
    fun simulatedVenueIsReproducibleAndRoutesNothing() {
        // Two simulators with the same seed must give identical quotes after the same ticks. The
        // simulated venue rejects a market order and reports that it is not live.
        val a = SimulatedBrokerGateway(MarketSimulator(seed = 7))
        val b = SimulatedBrokerGateway(MarketSimulator(seed = 7))
        repeat(30) { a.tick(); b.tick() }
        assertEquals(a.quotes(), b.quotes())
        val order = BrokerGateway.OrderRequest("EURUSD", Direction.BUY, 0.1, 1.0, 1.2, "t")
        assertTrue(a.submitMarketOrder(order) is BrokerGateway.OrderResult.Rejected)
        assertEquals(false, a.isLive)
    }

    @Test
    fun tooFewBarsGiveNoSignal() {
        val sim = MarketSimulator(historyBars = 60)
        // 60 bars of history is too short for analysis, so analyse returns null instead of a
        // signal.
        assertNull(StrategyEngine.analyse(Instruments.EURUSD, sim.candles("EURUSD"), AgentPackage.default.defaultConfig(1_000.0), sim.now))
    }

    @Test
    fun steadyRiseReadsBuyAndSteadyFallReadsSell() {
        val config = AgentPackage.default.defaultConfig(10_000.0)
        // Builds 120 one-minute bars whose close moves by step each bar, with a ±0.0002 zigzag on
        // top. Each bar opens one step back from its close, and its high and low sit 0.0004 either
        // side of the close.
        fun series(step: Double) = (0 until 120).map { i ->
            val c = 1.1 + i * step + (if (i % 2 == 0) 0.0002 else -0.0002)
            Candle(i * 60_000L, c - step, c + 0.0004, c - 0.0004, c)
        }
        val up = StrategyEngine.analyse(Instruments.EURUSD, series(0.0003), config, 0L)!!
        val down = StrategyEngine.analyse(Instruments.EURUSD, series(-0.0003), config, 0L)!!
        assertEquals(SignalAction.BUY, up.action)
        assertEquals(SignalAction.SELL, down.action)
        assertTrue(up.stopLoss < up.entry && down.stopLoss > down.entry)
        // The target distance is the ATR times the stop multiple times the reward multiple. In
        // other words, it is rewardMultiple times the stop distance.
        assertEquals(up.atr * config.atrStopMultiple * config.rewardMultiple, up.takeProfit - up.entry, 1e-9)
    }

    // ── the book: protection first, then the loss halt ────────────────────────

    private val eur = Instruments.EURUSD
    /**
     * A fixed timestamp in milliseconds, used as the clock for the hand-built frames and signals.
     */
    private val t0 = 1_775_000_000_000L

    /**
     * Builds a signal with the given entry and stop. Its second target lies twice the stop
     * distance beyond entry: above entry for a buy and below it for a sell, because entry - stop
     * changes sign.
     */
    private fun signal(action: SignalAction, entry: Double, stop: Double, confidence: Double = 90.0, symbol: Instrument = eur) = TradeSignal(
        symbol.symbol, symbol.display, action, confidence, 0.8, 1.0, entry, entry, stop, listOf(entry, entry + (entry - stop) * 2),
        0.001, 10.0, 20.0, 40.0, 2.0, MarketRegime.TREND, emptyList(), emptyList(), t0,
    )

    private fun frame(mid: Double, signal: TradeSignal? = null, inst: Instrument = eur): MarketFrame {
        // The quote's bid and ask sit half the instrument's spread either side of mid.
        val half = inst.spreadPips * inst.pipSize / 2
        return MarketFrame(inst, MarketQuote(inst.symbol, mid, mid - half, mid + half, inst.spreadPips, 0.0, t0), signal)
    }

    @Test
    fun stopsAreHitBeforeTargetsAndFillNoBetterThanTheStop() {
        val engine = TradingEngine(10_000.0, AgentPackage.AI_DAILY_TRADER.defaultConfig(10_000.0), t0)
        val start = mapOf("EURUSD" to frame(1.1000))
        engine.step(t0, start)
        // executeManually returns a pair: the event on success, or an error message.
        val (ev, error) = engine.executeManually(signal(SignalAction.BUY, 1.1000, 1.0980), start, t0)
        assertNull(error)
        assertEquals(BotEvent.Kind.OPEN, ev!!.kind)
        val pos = engine.positions.single()
        // The stop keeps the signal's 0.0020 distance from the actual entry price, whatever fill
        // the spread gives, and the target is rewardMultiple times that distance.
        assertEquals(pos.entryPrice - 0.0020, pos.stopLoss, 1e-9)
        assertEquals(pos.entryPrice + 0.0020 * engine.config.rewardMultiple, pos.takeProfit, 1e-9)
        // A gap through the stop fills at the gap price, never at the better stop.
        engine.step(t0 + 60_000, mapOf("EURUSD" to frame(1.0950)))
        val closed = engine.history.single()
        assertEquals(ExitReason.STOP_LOSS, closed.reason)
        // The long closes at the bid, which is mid 1.0950 minus half the spread. That is well
        // below the 1.0980 stop.
        assertEquals(1.0950 - eur.spreadPips * eur.pipSize / 2, closed.exitPrice, 1e-9)
        // Balance changes by exactly the realised P&L of the closed trade.
        assertEquals(10_000.0 + closed.pnlUsd, engine.balance, 1e-9)

        // A target is filled at the target level even when price has run past it.
        engine.executeManually(signal(SignalAction.SELL, 1.1000, 1.1020), start, t0 + 120_000)
        val short = engine.positions.single()
        // Mid 1.0800 is far past the short's target, yet the exit price must equal takeProfit.
        engine.step(t0 + 180_000, mapOf("EURUSD" to frame(1.0800)))
        assertEquals(ExitReason.TAKE_PROFIT, engine.history.last().reason)
        assertEquals(short.takeProfit, engine.history.last().exitPrice, 1e-12)
    }

    @Test
    fun dailyLossHaltsNewEntriesUntilTheNextSession() {
        val engine = TradingEngine(10_000.0, AgentPackage.AI_DAILY_TRADER.defaultConfig(10_000.0), t0)
        engine.step(t0, mapOf("EURUSD" to frame(1.1000)))
        engine.executeManually(signal(SignalAction.BUY, 1.1000, 1.0980), mapOf("EURUSD" to frame(1.1000)), t0)
        // A 120-pip gap through a 20-pip stop fills at the gap price. The loss breaches the daily
        // limit, so this step must emit a WARNING and set haltReason.
        val crash = engine.step(t0 + 60_000, mapOf("EURUSD" to frame(1.0880)))
        assertTrue(crash.any { it.kind == BotEvent.Kind.WARNING })
        assertEquals(RiskManager.Veto.DailyLossLimit.reason, engine.haltReason)

        engine.autoTradeEnabled = true
        val gbp = Instruments.GBPUSD
        val offer = mapOf("EURUSD" to frame(1.0880), "GBPUSD" to frame(1.2650, signal(SignalAction.BUY, 1.2650, 1.2630, symbol = gbp), gbp))
        // While halted, a valid GBPUSD buy on offer is not opened, even with autopilot on. A
        // manual attempt returns haltReason as its error.
        assertTrue(engine.step(t0 + 120_000, offer).none { it.kind == BotEvent.Kind.OPEN })
        assertEquals("blocked manual trade", engine.haltReason, engine.executeManually(offer.getValue("GBPUSD").signal!!, offer, t0 + 120_000).second)

        // One day (86,400,000 ms) later, the halt clears and the same offer opens a trade.
        val nextDay = engine.step(t0 + 60_000 + 86_400_000L, offer)
        assertNull(engine.haltReason)
        assertTrue(nextDay.any { it.kind == BotEvent.Kind.OPEN })
    }
}
