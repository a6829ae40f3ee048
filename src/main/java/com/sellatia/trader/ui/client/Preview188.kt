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
object Preview188 {

    /** Screen ids that [Render] knows how to show. */
    val screens = setOf(
        "188-home-demo",
        "188-home-demo-fresh",
        "188-home-real",
        "188-home-nomt5",
        "188-home-unknown",
    )

    private val markets = listOf(
        MobileMarketRow("EURUSD", "EUR/USD", "FOREX", "1.16398", "1.16406", "0.00008", true),
        MobileMarketRow("XAUUSD", "Gold / US Dollar", "METAL", "4394.34", "4394.62", "0.28", true),
    )

    private val user = AuthUser(id = "u-preview", email = "client@example.com", accountState = "ACTIVE", onboarded = true)
    private val practice = TradingAccountSummary(id = "t-practice", number = "KX10384", kind = "SANDBOX", currency = "USD", demoLeverage = 100, status = "ACTIVE", provisionedAt = "2026-10-20T10:00:00.000Z")
    private val position = OpenPosition(id = "p1", symbol = "XAUUSD", direction = "BUY", state = "OPEN", size = "0.10", openPrice = "4391.20", stopLoss = "4380.00", takeProfit = "4410.00", usdAtRiskPerUnit = "20.00", livePrice = "4394.34", float = "31.40", pricingState = "PRICED")
    /**
     * Equity is balance plus float: 10482.30 + 31.40 = 10513.70. The float matches the single open
     * position.
     */
    private val demo = DemoState.of(practice, enrolment = null, home = null).copy(
        balance = "10482.30",
        equity = "10513.70",
        float = "31.40",
        openCount = 1,
        positions = listOf(position),
        positionsAvailability = "ACTIVE",
        tradesAllowed = 6,
        windowLabel = "15m",
    )
    /**
     * A fresh practice account has a zero balance and disabled positions. The other fields come
     * from DemoState.of.
     */
    private val demoFresh = DemoState.of(practice, enrolment = null, home = null).copy(
        balance = "0.00",
        positionsAvailability = "DISABLED",
    )

    // A mixed, drawdown-shaped trade series — never monotonic.
    private val sampleSteps = listOf(18.0, 22.5, -9.0, 31.0, 12.0, -14.5, 40.0, 25.0, 19.5, -11.0, 33.0, 28.5, 17.0, 36.0, -8.5, 44.0)

    /**
     * Status is a parameter, but base always passes "ACTIVE".
     */
    private fun plan(status: String) = CurrentSubscription(
        assetCode = "GOLD_INTRADAY", assetName = "Veltro Gold Intraday", status = status,
        cancelAtPeriodEnd = false, currentPeriodEnd = "",
        openPositionCount = 2, maxConcurrentTrades = 1,
        financialExposurePct = 1.0,
    )

    private val pack = RiskPack(
        code = "AI_GUARD", name = "Balanced", description = "Sample package for the preview",
        style = "Intraday", typicalTrades = "2–4 trades a day", holding = "hours",
        trades = "1", accountRiskPerTrade = "3", maxTrades = 4, maxOpenPositions = 2,
        modelRiskPct = "0.7", unitRisk = "2",
        riskPerTrade = "102.41", dailyRiskBudget = "307.22", maxDrawdownAlert = "614.44",
        alertAtDrawdownPct = "0.10", profitTargetFrom = "88.00",
        profitTarget = "102.41", monthProfitTarget = "204.82",
        isCustom = false, systems = emptyList(),
        outlook = PackOutlook(
            tradesSimulated = 40, start = "sample", winRatePct = "33.3",
            bestWorst = listOf(PackScenario(40, "-120.00", "-1.2", "LOSS", false)),
            nonGuarantee = "Scenarios, not promises.",
        ),
        exchangeMinLot = "10",
    )

    /**
     * defaultPack must name the code of a pack in packs, here AI_GUARD.
     */
    private val packs = RiskPacks(
        symbol = "XAUUSD", lastPrice = "4394.40", pipsPerUsdPerUnit = 120,
        accountEquity = "10240.60", accountCurrency = "USD",
        defaultPack = "AI_GUARD", packs = listOf(pack),
        plainLanguage = "Trading involves risk. A package limits it; it cannot remove it.",
    )

    /**
     * tradingAccountActivated follows tradingAccountId. A null id gives a connection that is not
     * linked to a trading account, as on the unknown screen.
     */
    private fun connection(id: String, tradingAccountId: String?) = MetaApiConnectionRow(
        id = id, state = "CONNECTED", broker = "Exness · Exness-MT5Real8", kind = "REAL",
        currency = "USD", latestBalance = "2540.18", tradingAccountId = tradingAccountId,
        tradingAccountActivated = tradingAccountId != null, tradingAccountStatus = "ACTIVE",
        syncReported = true, exposureOverThreshold = false, provider = "Exness",
        server = "Exness-MT5Real8", loginMasked = "81••••67", leverage = 500,
        latestEquity = "2552.40", latestFloat = "0.00", lastSyncedAt = "2026-11-07T10:00:00Z",
        unitsRepresented = 4, rebasingEnabled = false,
        authorizationState = "AUTO_AUTHORIZED",
    )

    // Builds a report from the first `trades` steps; the curve accumulates them one day apart.
    private fun report(trades: Int, steps: List<Double>): PerformanceReport {
        // running is updated inside the map lambda, so once the curve is built it holds the total
        // used for the profit strings. The full sample ends at 283.50, and the first 7 reversed
        // steps end at 139.00 with 5 wins (71.43%).
        var running = 0.0
        // take(trades) returns the whole list when trades exceeds its size, and an empty list for
        // zero.
        val curve = steps.take(trades).mapIndexed { i, s ->
            running += s
            // Each step is one day later, from day 01. Days are never rolled into the next month,
            // so more than 31 steps would give an invalid day.
            CurvePoint(settledAt = "2026-10-%02dT10:00:00Z".format(i + 1), cumulative = running)
        }
        // Only strictly positive steps are wins. Losses are trades - wins, so a zero step would
        // count as a loss. All 16 sample steps give 12 wins and 4 losses.
        val wins = steps.take(trades).count { it > 0 }
        // Zero trades gives a null win rate rather than the NaN from 0/0.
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

    @Composable
    fun Render(screen: String, shell: @Composable (ClientState, ClientTab, Boolean) -> Unit) {
        // Ids not handled here render nothing. Keep these branches in step with screens.
        when (screen) {
            "188-home-demo" -> shell(
                base(AccountView.DEMO, demo, listOf(connection("m-real", "t-real")), "m-real").copy(
                    performance = report(16, sampleSteps),
                    homeRecordSource = HomeRecordSource.Account("t-practice", true, false),
                ), ClientTab.HOME, false,
            )

            "188-home-demo-fresh" -> shell(
                base(AccountView.DEMO, demoFresh, emptyList(), activeTradingAccountId = null).copy(
                    performance = report(0, emptyList()),
                    homeRecordSource = HomeRecordSource.Account("t-practice", true, false),
                ),
                ClientTab.HOME, false,
            )

            "188-home-real" -> shell(
                base(AccountView.REAL, demo, listOf(connection("m-real", "t-real")), activeTradingAccountId = "m-real").copy(
                    performance = report(7, sampleSteps.reversed()),
                    homeRecordSource = HomeRecordSource.Account("t-real", false, false),
                ), ClientTab.HOME, false,
            )

            "188-home-nomt5" -> shell(
                base(AccountView.REAL, demo, emptyList(), activeTradingAccountId = null).copy(
                    performance = report(16, sampleSteps),
                    homeRecordSource = HomeRecordSource.Account("t-practice", true, true),
                ), ClientTab.HOME, false,
            )

            "188-home-unknown" -> shell(
                base(AccountView.REAL, demo, listOf(connection("m-real", null)), activeTradingAccountId = "m-real").copy(
                    homeRecordSource = HomeRecordSource.Unknown,
                ), ClientTab.HOME, false,
            )
            else -> Unit
        }
    }

    /**
     * Every screen shares the practice account, an ACTIVE plan, the packs and the markets.
     * activeTradingAccountId is passed as activeMetaApiAccountId, so callers give a connection id
     * such as "m-real".
     */
    private fun base(view: AccountView, demo: DemoState, connections: List<MetaApiConnectionRow>, activeTradingAccountId: String?) = ClientState(
        session = SessionPhase.SIGNED_IN,
        user = user,
        tradingAccount = practice,
        subscription = plan("ACTIVE"),
        riskPacks = packs,
        markets = markets,
        demo = demo,
        metaApiLoaded = true,
        metaApiConnections = connections,
        metaApiSynced = true,
        accountView = view,
        activeMetaApiAccountId = activeTradingAccountId,
        brokerActionsReady = true,
    )
}
