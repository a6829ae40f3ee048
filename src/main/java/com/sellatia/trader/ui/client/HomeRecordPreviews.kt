/*
 * Builds fixed ClientState snapshots of a signed-in client and hands each to a caller-supplied
 * shell composable. Render picks the snapshot by screen id. Each snapshot starts from base, which
 * holds the shared user, practice account, plan, packs and markets, then copies in a performance
 * report and a HomeRecordSource. The fixtures are private vals built once when the object loads.
 * plan and connection are functions so a screen can vary the status or the binding. An id not in
 * screens renders nothing.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AuthUser
import com.sellatia.trader.data.CurrentSubscription
import com.sellatia.trader.data.CurvePoint
import com.sellatia.trader.data.DemoState
import com.sellatia.trader.data.HomeRecordSource
import com.sellatia.trader.data.MetaApiConnectionRow
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.data.PackOutlook
import com.sellatia.trader.data.PackScenario
import com.sellatia.trader.data.PerformanceReport
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.RiskPacks
import com.sellatia.trader.data.TradingAccountSummary

/**
 * Fixture-backed previews of the Home screen, one client state per screen id,
 * handed to the given shell on the HOME tab.
 */
object HomeRecordPreviews {

    /** Screen ids that [Render] knows how to show. */
    val screens = setOf(
        "188-home-demo",
        "188-home-demo-fresh",
        "188-home-real",
        "188-home-nomt5",
        "188-home-unknown",
    )

    /**
     * Both quote rows reach every screen through base, with prices kept as strings as they are
     * given.
     */
    private val markets = listOf(
        MobileMarketRow("EURUSD", "EUR/USD", "FOREX", "1.16398", "1.16406", "0.00008", true),
        MobileMarketRow("XAUUSD", "Gold / US Dollar", "METAL", "4394.34", "4394.62", "0.28", true),
    )

    private val user = AuthUser(id = "u-preview", email = "client@example.com", status = "ACTIVE", emailVerified = true)
    /**
     * Its id "t-practice" is the HomeRecordSource.Account id on the demo, demo-fresh and nomt5
     * screens, and base also sets it as the state's account.
     */
    private val practice = TradingAccountSummary(id = "t-practice", accountNumber = "KX10384", environment = "SANDBOX", currency = "USD", leverage = 100, status = "ACTIVE", createdAt = "2026-10-20T10:00:00.000Z")
    /**
     * Its floatingPnl of 31.40 agrees with demo, where equity 10513.70 minus balance 10482.30 is
     * 31.40.
     */
    private val position = OpenPosition(id = "p1", symbol = "XAUUSD", side = "BUY", status = "OPEN", openQuantity = "0.10", averageEntryPrice = "4391.20", stopLoss = "4380.00", takeProfit = "4410.00", marginReserved = "20.00", marketPrice = "4394.34", floatingPnl = "31.40", floatingPnlStatus = "PRICED")
    /**
     * Only demo-fresh gets a different demo state, so the REAL views also carry this one.
     * openPositions = 1 matches the one-item positions list.
     */
    private val demo = DemoState.of(practice, ledger = null, autopilot = null).copy(
        balance = "10482.30",
        equity = "10513.70",
        floatingPnl = "31.40",
        openPositions = 1,
        positions = listOf(position),
        agentStatus = "ACTIVE",
        watching = 6,
        timeframe = "15m",
    )
    /**
     * Only the balance and agent status are overridden; every other field keeps what DemoState.of
     * returns.
     */
    private val demoFresh = DemoState.of(practice, ledger = null, autopilot = null).copy(
        balance = "0.00",
        agentStatus = "DISABLED",
    )

    // A mixed, drawdown-shaped trade series — never monotonic.
    private val sampleSteps = listOf(18.0, 22.5, -9.0, 31.0, 12.0, -14.5, 40.0, 25.0, 19.5, -11.0, 33.0, 28.5, 17.0, 36.0, -8.5, 44.0)

    /**
     * base is the only caller and always passes "ACTIVE".
     */
    private fun plan(status: String) = CurrentSubscription(
        planCode = "GOLD_INTRADAY", planName = "Veltro Gold Intraday", status = status,
        billingAvailable = false, note = "",
        accountsAllowed = 2, accountsUsed = 1,
        maxRiskPerTradePct = 1.0,
    )

    /**
     * Amounts fit together: riskPerTrade 102.41 is 1% of the packs equity 10240.60, the target
     * gain 204.82 is twice it (minRiskReward "2"), and the break-even rate 33.3 is 1/(1+2).
     */
    private val pack = RiskPack(
        code = "AI_GUARD", name = "Balanced", tagline = "Sample package for the preview",
        horizon = "Intraday", frequency = "2–4 trades a day", holding = "hours",
        riskPerTradePct = "1", maxDailyLossPct = "3", maxTradesPerDay = 4, maxOpenPositions = 2,
        minAiConfidence = "0.7", minRiskReward = "2",
        riskPerTrade = "102.41", maxDailyLoss = "307.22", maxWeeklyLoss = "614.44",
        lots = "0.10", marginRequired = "88.00",
        lossIfStopHit = "102.41", gainIfTargetHit = "204.82",
        belowMinimumLot = false, notes = emptyList(),
        outlook = PackOutlook(
            tradesPerMonth = 40, tradesAssumption = "sample", breakEvenWinRatePct = "33.3",
            scenarios = listOf(PackScenario(40, "-120.00", "-1.2", "LOSS", false)),
            disclaimer = "Scenarios, not promises.",
        ),
        goalDailyPct = "10",
    )

    /**
     * selected names the code of the only pack in the list, and that pack's money figures are
     * sized from this equity rather than the demo equity.
     */
    private val packs = RiskPacks(
        symbol = "XAUUSD", price = "4394.40", stopPips = 120,
        equity = "10240.60", currency = "USD",
        selected = "AI_GUARD", packs = listOf(pack),
        disclosure = "Trading involves risk. A package limits it; it cannot remove it.",
    )

    /**
     * bound is derived from tradingAccountId, so connection("m-real", null) gives the unbound row
     * used by the unknown screen.
     */
    private fun connection(id: String, tradingAccountId: String?) = MetaApiConnectionRow(
        id = id, status = "CONNECTED", label = "Exness · Exness-MT5Real8", accountKind = "REAL",
        currency = "USD", balance = "2540.18", tradingAccountId = tradingAccountId,
        bound = tradingAccountId != null, autopilotStatus = "ACTIVE",
        hasRiskProfile = true, realActivationRequired = false, brokerName = "Exness",
        serverName = "Exness-MT5Real8", loginMasked = "81••••67", leverage = 500,
        equity = "2552.40", floatingPnl = "0.00", lastSnapshotAt = "2026-11-07T10:00:00Z",
        ageSeconds = 4, stale = false,
        executionCapability = "AUTO_AUTHORIZED",
    )

    // Builds a report from the first `trades` steps; the curve accumulates them one day apart.
    private fun report(trades: Int, steps: List<Double>): PerformanceReport {
        // running is changed inside the mapIndexed lambda. After the map it holds the total of the
        // taken steps, which the formatted fields below read.
        var running = 0.0
        val curve = steps.take(trades).mapIndexed { i, s ->
            running += s
            // The day of month is i + 1, zero-padded, so the 16th step lands on day 16.
            CurvePoint(at = "2026-10-%02dT10:00:00Z".format(i + 1), cumulative = running)
        }
        // Steps above zero count as wins, and zero counts as a loss. For report(16, sampleSteps)
        // that gives 12 wins, 4 losses and a total of 283.50.
        val wins = steps.take(trades).count { it > 0 }
        // With no trades the rate is null rather than 0/0, which is NaN for a Double. Example:
        // report(7, sampleSteps.reversed()) takes 44, -8.5, 36, 17, 28.5, 33, -11, giving 5 wins,
        // about 71.43% and "139.00". The total is formatted into two places, and the curve goes in
        // both as plain values and as points.
        return PerformanceReport(
            trades, 0, wins, trades - wins,
            if (trades == 0) null else 100.0 * wins / trades,
            "%.2f".format(running),
            "%.2f".format(running), "0.00", "0.00",
            null, null, null, null, null, null,
            "0.00", null,
            "OK",
            "", 5,
            curve.map { it.cumulative },
            emptyList(), emptyList(), curve,
        )
    }

    /**
     * The shell always receives ClientTab.HOME and false, so screens differ only in the
     * ClientState.
     */
    @Composable
    fun Render(screen: String, shell: @Composable (ClientState, ClientTab, Boolean) -> Unit) {
        // The demo and nomt5 branches both point the record at "t-practice" and differ only in the
        // last boolean. The real branch points at "t-real", the tradingAccountId of its bound
        // connection. The unknown branch leaves performance at the ClientState default.
        when (screen) {
            "188-home-demo" -> shell(
                base(AccountView.DEMO, demo, listOf(connection("m-real", "t-real")), "m-real").copy(
                    performance = report(16, sampleSteps),
                    homeRecordSource = HomeRecordSource.Account("t-practice", true, false),
                ), ClientTab.HOME, false,
            )

            "188-home-demo-fresh" -> shell(
                base(AccountView.DEMO, demoFresh, emptyList(), preferredConnectionId = null).copy(
                    performance = report(0, emptyList()),
                    homeRecordSource = HomeRecordSource.Account("t-practice", true, false),
                ),
                ClientTab.HOME, false,
            )

            "188-home-real" -> shell(
                base(AccountView.REAL, demo, listOf(connection("m-real", "t-real")), preferredConnectionId = "m-real").copy(
                    performance = report(7, sampleSteps.reversed()),
                    homeRecordSource = HomeRecordSource.Account("t-real", false, false),
                ), ClientTab.HOME, false,
            )

            "188-home-nomt5" -> shell(
                base(AccountView.REAL, demo, emptyList(), preferredConnectionId = null).copy(
                    performance = report(16, sampleSteps),
                    homeRecordSource = HomeRecordSource.Account("t-practice", true, true),
                ), ClientTab.HOME, false,
            )

            "188-home-unknown" -> shell(
                base(AccountView.REAL, demo, listOf(connection("m-real", null)), preferredConnectionId = "m-real").copy(
                    homeRecordSource = HomeRecordSource.Unknown,
                ), ClientTab.HOME, false,
            )
            else -> Unit
        }
    }

    /**
     * Every screen shares the practice account, an ACTIVE plan, the packs and the markets.
     * preferredConnectionId is passed on as the state's preferredConnectionId, so callers give a
     * connection id such as "m-real".
     */
    private fun base(view: AccountView, demo: DemoState, connections: List<MetaApiConnectionRow>, preferredConnectionId: String?) = ClientState(
        phase = SessionPhase.SIGNED_IN,
        user = user,
        account = practice,
        subscription = plan("ACTIVE"),
        riskPacks = packs,
        markets = markets,
        demo = demo,
        directConnectionsLoaded = true,
        directConnections = connections,
        brokerConnectionsLoaded = true,
        accountView = view,
        preferredConnectionId = preferredConnectionId,
    )
}
