/*
 * Tests AssistantEngine.reply directly against a hand-built AssistantContext. Fixtures start from
 * an empty snapshot, the default package configuration on a 10,000 balance and auto-trading off,
 * and each test adds signals, held positions or a halt reason. The checks cover the action each
 * phrase produces or withholds, the opening of the reply text, and the suggestions.
 */
package com.sellatia.trader.assistant

import com.sellatia.trader.core.AgentPackage
import com.sellatia.trader.core.Direction
import com.sellatia.trader.core.Instruments
import com.sellatia.trader.core.MarketRegime
import com.sellatia.trader.core.PerformanceStats
import com.sellatia.trader.core.Position
import com.sellatia.trader.core.SignalAction
import com.sellatia.trader.core.TradeSignal
import com.sellatia.trader.core.TradingEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The simulated terminal's assistant chat (TraderViewModel.ask): commands first, then knowledge, then intents. */
class AssistantEngineTest {

    /**
     * Builds a signal with the chosen symbol, action and confidence. Every other field is fixed,
     * and the rationale is always "Trend down.".
     */
    private fun signal(symbol: String, action: SignalAction, confidence: Double) = TradeSignal(
        symbol, Instruments.require(symbol).display, action, confidence, 0.5, 0.8, 1.2650, 1.2650, 1.2670, listOf(1.2630, 1.2610),
        0.001, 10.0, 20.0, 40.0, 2.0, MarketRegime.TREND, emptyList(), listOf("Trend down."), 0L,
    )

    /**
     * Wraps a fixed BUY position on the given symbol as an open-position view.
     */
    private fun held(symbol: String) = AssistantContext.OpenPositionView(
        Position(1, symbol, symbol, Direction.BUY, 0.1, 1.0, 0.9, 1.2, 0.9, 10.0, 10.0, 80.0, 0L, "Because. "),
        Instruments.require(symbol), 12.0, 3.0, 0.5,
    )

    /**
     * Supplies an empty market snapshot, the default package config with 10,000, auto-trading off,
     * and optional halt, signals and positions.
     */
    private fun context(signals: List<TradeSignal> = emptyList(), positions: List<AssistantContext.OpenPositionView> = emptyList(), halt: String? = null) =
        AssistantContext(TradingEngine().snapshot(emptyMap()), AgentPackage.default.defaultConfig(10_000.0), false, halt, signals, positions, PerformanceStats.EMPTY, Instruments.all)

    private fun ask(text: String, c: AssistantContext = context()) = AssistantEngine.reply(text, c)

    @Test
    fun aPackageWordSwitchesOnlyWithAChangeVerb() {
        val active = ask("go aggressive")
        assertEquals(AssistantAction.SwitchPackage(AgentPackage.AI_ACTIVE), active.action)
        assertTrue(active.text.contains("extended confirmation"))
        // The package word with no change verb gives no action.
        assertNull(ask("is this aggressive?").action)
        // Even with "not aggressive" in the text, "play it safe" selects AI_GUARD.
        assertEquals(AssistantAction.SwitchPackage(AgentPackage.AI_GUARD), ask("play it safe, not aggressive").action)
    }

    @Test
    fun theDeskStartsOnlyWhenNotHaltedAndAlwaysStops() {
        assertEquals(AssistantAction.SetAutoTrade(true), ask("start trading").action)
        // When halted, starting yields no action, and the reply opens with the halt reason.
        val halted = ask("start trading", context(halt = "Daily loss limit reached"))
        assertNull(halted.action)
        assertTrue(halted.text.startsWith("I can't start — Daily loss limit reached"))
        assertEquals(AssistantAction.SetAutoTrade(false), ask("stop trading").action)
        assertEquals(AssistantAction.SetAutoTrade(false), ask("stop").action)
        assertNull(ask("what is my return on equity").action)
        assertNull(ask("is my broker regulated?").action)
        // With no positions there is nothing to close, so no action is returned. One held position
        // gives CloseAll(true).
        assertNull(ask("close everything").action)
        assertEquals(AssistantAction.CloseAll(true), ask("close everything", context(positions = listOf(held("EURUSD")))).action)
    }

    @Test
    fun aTradeTakesTheSignalsSideAndOnlyOnePositionAPair() {
        val sell = context(listOf(signal("GBPUSD", SignalAction.SELL, 80.0)))
        // The user said buy, but the signal is SELL, so the trade follows the signal and the reply
        // says SELL.
        val r = ask("buy cable", sell)
        assertEquals(AssistantAction.TakeTrade("GBPUSD"), r.action)
        assertTrue(r.text.startsWith("Placing SELL GBP/USD"))
        // These three cases return no action: a HOLD signal, a pair already held, and no signal at
        // all.
        assertNull(ask("buy cable", context(listOf(signal("GBPUSD", SignalAction.HOLD, 80.0)))).action)
        assertNull(ask("buy cable", sell.copy(positions = listOf(held("GBPUSD")))).action)
        assertNull(ask("buy cable").action)
    }

    @Test
    fun knowledgeComesBeforePairsAndIntentsAnswerInOrder() {
        // Knowledge phrases win over pair names, so "leverage on gold" explains leverage.
        assertTrue(ask("what is leverage on gold").text.startsWith("**Leverage**"))
        assertTrue(ask("explain the spread on a pip").text.startsWith("A **pip**"))
        assertTrue(ask("eur/usd?").text.startsWith("I don't have a settled read on EUR/USD"))
        val signals = context(listOf(signal("GBPUSD", SignalAction.SELL, 70.0), signal("EURUSD", SignalAction.BUY, 90.0), signal("USDJPY", SignalAction.HOLD, 99.0)))
        // The 99% signal is HOLD and is skipped. The BUY at 90% beats the SELL at 70%.
        assertTrue(ask("what should I trade", signals).text.startsWith("Best read I have is **long EUR/USD** at 90%"))
        // When every signal is HOLD, the reply is the no-trade answer.
        assertTrue(ask("what should I trade", context(listOf(signal("USDJPY", SignalAction.HOLD, 99.0)))).text.startsWith("Nothing worth risking"))
        assertEquals(listOf("Switch to AI Guard", "Switch to AI Active", "How am I doing?"), ask("how much am i risking on my account").suggestions)
        // Whitespace-only input gets the same reply as "help", compared as a whole value.
        assertEquals(AssistantEngine.reply("help", context()), ask("   "))
    }
}
