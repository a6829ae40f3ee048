/*
 * Builds fixed ClientState fixtures for a set of named preview screens and draws each one through
 * a composable shell passed in by the caller. Render matches a screen key to a fixture: noMt5
 * yields a signed-in client with a practice account and no broker connections, and realAndDemo
 * adds a connected broker beside the running demo. Both builders and the agent and bridge helpers
 * run again on every call, so their Instant.now-based timestamps keep the same relative age. The
 * demoFresh and demoOn values are built once, when the object is first used, so demoOn.lastRunAt
 * is fixed from that moment.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.data.AuthUser
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.AutopilotEvent
import com.sellatia.trader.data.AutopilotSnapshot
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerFigures
import com.sellatia.trader.data.CurrentSubscription
import com.sellatia.trader.data.DemoState
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.TradingAccountSummary
import java.time.Instant

/**
 * Fixture-backed preview renders: one screen state per entry in [screens],
 * each drawn through the caller-supplied shell (or the web terminal screen).
 * All values are synthetic placeholders.
 */
object DemoPreviews {

    /**
     * These keys must stay in step with the branches in Render: a key that matches no branch draws
     * nothing, because the when has no else.
     */
    val screens: Set<String> = setOf(
        "180-home-demo-fresh", "180-start-path", "180-home-demo-on",
        "180-home-real-demo", "180-autopilot-demo-on",
        "180-autopilot-demo-fresh", "180-terminal",
    )

    // Synthetic placeholder fixtures.
    private val user = AuthUser("u-preview", "client@example.com", "ACTIVE", true)
    /**
     * Paid plan used by the demo-on and real-plus-demo screens; it is the only fixture that sets a
     * per-trade risk cap, here 1.0.
     */
    private val active = CurrentSubscription(
        planCode = "GOLD_INTRADAY", planName = "KAVIX Gold Intraday",
        status = "ACTIVE", billingAvailable = false, note = "",
        maxRiskPerTradePct = 1.0,
    )
    /**
     * Every plan field is null, standing for a client with no subscription; the fresh-demo,
     * fresh-autopilot and start-path screens use it.
     */
    private val noPlan = CurrentSubscription(
        planCode = null, planName = null, status = null,
        billingAvailable = false, note = "",
    )

    /**
     * Sandbox account that is the account on every noMt5 screen and also the base that
     * DemoState.of turns into the fresh demo.
     */
    private val practice = TradingAccountSummary(
        id = "t-practice", accountNumber = "KX10384", environment = "SANDBOX",
        currency = "USD", leverage = 100, status = "ACTIVE", createdAt = "2026-10-20T10:00:00.000Z",
    )
    // Fresh demo (never pressed).
    private val demoFresh = DemoState.of(practice, null, null)
    // Demo ON with AI heartbeating.
    private val demoOn = demoFresh.copy(
        agentStatus = "ACTIVE",
        lastRunAt = Instant.now().minusSeconds(95).toString(),
        watching = 6, timeframe = "15m",
        balance = "10000.00", equity = "10012.30", floatingPnl = "12.30", openPositions = 1,
    )

    /**
     * Four open-market quote rows whose spread is ask minus bid, e.g. EURUSD 1.16406 − 1.16398 =
     * 0.00008 and XAUUSD 4394.62 − 4394.34 = 0.28.
     */
    private val markets = listOf(
        MobileMarketRow(symbol = "EURUSD", displayName = "EUR/USD", assetClass = "FOREX", bid = "1.16398", ask = "1.16406", spread = "0.00008", marketOpen = true),
        MobileMarketRow(symbol = "GBPUSD", displayName = "GBP/USD", assetClass = "FOREX", bid = "1.35561", ask = "1.35573", spread = "0.00012", marketOpen = true),
        MobileMarketRow(symbol = "XAUUSD", displayName = "Gold / US Dollar", assetClass = "METAL", bid = "4394.34", ask = "4394.62", spread = "0.28", marketOpen = true),
        MobileMarketRow(symbol = "BTCUSD", displayName = "Bitcoin / US Dollar", assetClass = "CRYPTO", bid = "67285.4", ask = "67301.9", spread = "16.5", marketOpen = true),
    )

    /**
     * Agent arguments are positional; the six-symbol watch list matches watching = 6 on demoOn,
     * and the last run is set 95 seconds before each call, the same offset demoOn uses.
     */
    private fun agent(status: String) = AutopilotAgent(
        status, "15m",
        listOf("XAUUSD", "EURUSD", "GBPUSD", "USDJPY", "BTCUSD", "NAS100"), 2,
        "0.500", true, null, null, Instant.now().minusSeconds(95).toString(), "2.000",
    )

    // Bridge MT5 connection reported as REAL, read-only sync; built per call so timestamps stay fresh.
    private fun bridge() = BrokerConnection(
        id = "debug-connection",
        brokerName = "Exness",
        serverName = "Exness-MT5Real8",
        loginMasked = "4142••••92",
        accountKind = "REAL",
        marginMode = "RETAIL_HEDGING",
        currency = "USD",
        leverage = 500,
        credentialAccessMode = "TRADE_ENABLED",
        accessMode = "TRADE_ENABLED",
        terminalAutoTradingEnabled = true,
        kavixExecutionCapability = "AUTO_AUTHORIZED",
        status = "CONNECTED",
        mode = "READ_ONLY",
        killSwitch = false,
        terminalConnected = true,
        tradeAllowed = true,
        tradeExpert = true,
        agentName = "debug-preview",
        terminalInstanceKey = "debug-only",
        figures = BrokerFigures("10240.60", "10318.10", "412.00", "9906.10", "2503.2", "77.50", 2, 0),
        lastSnapshotAt = Instant.now().minusSeconds(8).toString(),
        ageSeconds = 8,
        stale = false,
        readOnlyBanner = "",
        accessWarning = null,
        freshnessWarning = null,
    )

    // Signed-in client without an MT5 connection; autopilot data appears only when the demo AI is on.
    private fun noMt5(subscription: CurrentSubscription, demo: DemoState) = ClientState(
        phase = SessionPhase.SIGNED_IN,
        user = user,
        markets = markets,
        account = practice,
        subscription = subscription,
        autopilot = if (demo.aiOn) {
            // The snapshot's accountEquity comes from the demo state, so the autopilot view shows
            // the same equity as the demo card, e.g. "10012.30" for demoOn.
            AutopilotSnapshot(
                agent("ACTIVE"), 1, 1, "AI_DAILY_TRADER", "70",
                "Trader-selected objective — not guaranteed.",
                accountEquity = demo.equity,
            )
        } else {
            // With the demo AI off there is no snapshot, so the fresh screens render without any
            // autopilot data.
            null
        },
        autopilotEvents = if (demo.aiOn) {
            // One entry event stamped 900 seconds, i.e. fifteen minutes, before the call.
            listOf(
                AutopilotEvent(
                    "ENTRY_PLACED", "XAUUSD",
                    "BUY 0.05 at 4402.10 · SL 4396.00 · TP 4432.00",
                    Instant.now().minusSeconds(900).toString(),
                ),
            )
        } else {
            // An empty list rather than null, since the events field takes a list while autopilot
            // above takes null.
            emptyList()
        },
        brokerConnectionsLoaded = true,
        directConnectionsLoaded = true,
        demo = demo,
    )

    // Real broker connection alongside the active demo.
    private fun realAndDemo() = ClientState(
        phase = SessionPhase.SIGNED_IN,
        user = user,
        subscription = active,
        brokerConnections = listOf(bridge()),
        markets = markets,
        autopilot = AutopilotSnapshot(
            agent("ACTIVE"), 0, 2, "AI_GUARD", "70",
            "Trader-selected objective — not guaranteed.",
            accountEquity = "10318.10",
        ),
        demo = demoOn,
        liveTradesUpdatedAt = System.currentTimeMillis() - 2000,
        brokerConnectionsLoaded = true,
        directConnectionsLoaded = true,
    )

    /** Compose-preview entry: renders one fixture screen with the supplied shell. */
    @Composable
    fun Render(
        screen: String,
        shell: @Composable (ClientState, ClientTab, Boolean) -> Unit,
    ) {
        // The start-path screen uses the same state and tab as home-demo-fresh and differs only by
        // passing true as the third shell argument. The terminal key ignores the shell and shows
        // the web terminal with a back action that does nothing.
        when (screen) {
            "180-home-demo-fresh" -> shell(noMt5(noPlan, demoFresh), ClientTab.HOME, false)
            "180-home-demo-on" -> shell(noMt5(active, demoOn), ClientTab.HOME, false)
            "180-home-real-demo" -> shell(realAndDemo(), ClientTab.HOME, false)
            "180-autopilot-demo-on" -> shell(noMt5(active, demoOn), ClientTab.AUTOPILOT, false)
            "180-autopilot-demo-fresh" -> shell(noMt5(noPlan, demoFresh), ClientTab.AUTOPILOT, false)
            "180-start-path" -> shell(noMt5(noPlan, demoFresh), ClientTab.HOME, true)
            "180-terminal" -> TerminalWebScreen(onBack = {})
        }
    }
}
