/*
 * Supplies three preview scenarios built around a performance report. The state function combines
 * fixed sample values with an optional account view and an optional report, and Render picks the
 * combination and the tab for each screen key. The report is computed once, when the object is
 * first initialised, inside run. Its equity curve is derived from ten sample trade results, while
 * its summary figures are written out as literals that agree with those results.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AuthUser
import com.sellatia.trader.data.ClosedTradeRow
import com.sellatia.trader.data.CurrentSubscription
import com.sellatia.trader.data.CurvePoint
import com.sellatia.trader.data.DemoState
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.PerformanceGroup
import com.sellatia.trader.data.PerformanceReport
import com.sellatia.trader.data.TradingAccountSummary
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.roundToLong

/**
 * Demo-scenario renderers for the **signed-in demo Home** and the **performance section**
 * (the real-account empty state and a demo report).
 */
object PerformancePreviews {

    /**
     * Lists exactly the keys that Render's when matches; keep the two in step, because an
     * unmatched key renders nothing.
     */
    val screens: Set<String> = setOf("182-perf-demo", "182-perf-real-empty", "182-home-demo")

    private val user = AuthUser(id = "u-preview", email = "client@example.com", status = "ACTIVE", emailVerified = true)
    /**
     * Unlike the plan in AccountHomePreviews, this one sets no account allowance or usage, so
     * those fields keep their constructor defaults.
     */
    private val active = CurrentSubscription(planCode = "GOLD_INTRADAY", planName = "KAVIX Gold Intraday", status = "ACTIVE", billingAvailable = false, note = "", maxRiskPerTradePct = 1.0)
    private val markets = listOf(
        MobileMarketRow(symbol = "EURUSD", displayName = "EUR/USD", assetClass = "FOREX", bid = "1.16398", ask = "1.16406", spread = "0.00008", marketOpen = true),
        MobileMarketRow(symbol = "XAUUSD", displayName = "Gold / US Dollar", assetClass = "METAL", bid = "4394.34", ask = "4394.62", spread = "0.28", marketOpen = true),
    )

    // The sandbox practice account and its demo mirror.
    private val practice = TradingAccountSummary(id = "t-practice", accountNumber = "KX10384", environment = "SANDBOX", currency = "USD", leverage = 100, status = "ACTIVE", createdAt = "2026-10-20T10:00:00.000Z")
    /**
     * Same construction as the Account/Home previews, but with larger equity and balance figures,
     * so the two preview sets show different demo numbers.
     */
    private val demo = DemoState.of(practice, null, null).copy(equity = "17107.44", balance = "17126.31", floatingPnl = "18.87", openPositions = 1, agentStatus = "ACTIVE", watching = 4, timeframe = "15m")

    // A populated demo report; the equity curve is built from ten sample closed-trade results.
    private val report: PerformanceReport = run {
        // These ten results drive the whole report. They sum to 845.5 (netPnl), seven are positive
        // and three negative (wins and losses), and 260.0 and -60.2 are bestTrade and worstTrade.
        val pnls = listOf(120.0, -45.5, 210.3, 88.0, -60.2, 140.7, 95.1, -38.4, 260.0, 75.5)
        // Mutated from inside the mapIndexed lambda, so the curve depends on the list being
        // visited in order; each point holds the total after its trade.
        var running = 0.0
        val curve = pnls.mapIndexed { i, pnl ->
            running += pnl
            // Point i falls on the fixed start day plus i days, at hour 10 + i % 8 and minute 5
            // UTC, as an ISO instant string; for example, i = 9 gives hour 11. The value is
            // rounded to two decimals via roundToLong, so 120.0 - 45.5 gives 74.5 with no
            // floating-point tail.
            CurvePoint(LocalDate.of(2026, 10, 22).plusDays(i.toLong()).atTime(10 + (i % 8), 5).toInstant(ZoneOffset.UTC).toString(), (100 * running).roundToLong() / 100.0)
        }
        // The literals match pnls. Wins total 989.6, and 989.6 / 7 = 141.37. Losses total 144.1,
        // and 144.1 / 3 = 48.03. The profit factor is 989.6 / 144.1 = 6.87, and expectancy is
        // 845.5 / 10 = 84.55. grossPnl equals netPnl plus commission, and maxDrawdown is the 372.8
        // to 312.6 drop in the running total. equityCurve repeats curve's cumulative values.
        PerformanceReport(
            closedTrades = 10, openPositions = 1, wins = 7, losses = 3,
            winRate = 70.0, netPnl = "845.50", grossPnl = "861.20",
            commission = "15.70", swap = "0.00", averageWin = "141.37",
            averageLoss = "48.03", profitFactor = 6.87, expectancy = "84.55",
            bestTrade = "260.00", worstTrade = "-60.20", averageHoldingMinutes = 210,
            maxDrawdown = "60.20",
            equityCurve = curve.map { it.cumulative },
            curve = curve,
            recent = listOf(
                ClosedTradeRow(symbol = "XAUUSD", side = "BUY", quantity = "0.20", entry = "4381.10", close = "4394.10", netPnl = "260.00", closedAt = "2026-11-03T19:42:10Z"),
                ClosedTradeRow(symbol = "GBPUSD", side = "SELL", quantity = "1.00", entry = "1.34210", close = "1.34248", netPnl = "-38.40", closedAt = "2026-11-02T13:05:44Z"),
                ClosedTradeRow(symbol = "XAUUSD", side = "BUY", quantity = "0.10", entry = "4362.40", close = "4371.91", netPnl = "95.10", closedAt = "2026-11-01T09:31:02Z"),
            ),
            // Wins and P&L broken down by symbol, side and strategy.
            bySymbol = listOf(PerformanceGroup(key = "XAUUSD", trades = 6, wins = 5, netPnl = "690.20"), PerformanceGroup(key = "GBPUSD", trades = 4, wins = 2, netPnl = "155.30")),
            bySide = listOf(PerformanceGroup(key = "BUY", trades = 6, wins = 5, netPnl = "602.10"), PerformanceGroup(key = "SELL", trades = 4, wins = 2, netPnl = "243.40")),
            byAssetClass = listOf(PerformanceGroup(key = "METALS", trades = 6, wins = 5, netPnl = "690.20"), PerformanceGroup(key = "FX", trades = 4, wins = 2, netPnl = "155.30")),
            reliabilityStatus = "INSUFFICIENT_SAMPLE",
            reliabilityDetail = "10 closed trades — fewer than 30, too few to read a rate from.",
            minimumTrades = 30,
        )
    }

    /**
     * Only the account view and the report vary between scenarios. A null report leaves
     * performance empty, and a null account passes no view selection.
     */
    private fun state(account: AccountView?, report: PerformanceReport?): ClientState = ClientState(
        phase = SessionPhase.SIGNED_IN, user = user, account = practice,
        subscription = active,
        markets = markets, accountView = account, performance = report, directConnectionsLoaded = true,
        brokerConnectionsLoaded = true, demo = demo,
    )

    /**
     * Renders the requested scenario inside [shell], or does nothing for a screen this owner
     * doesn't cover. The performance section lives on the PORTFOLIO tab.
     */
    @Composable
    fun Render(screen: String, shell: @Composable (ClientState, ClientTab, Boolean) -> Unit) {
        // The first two scenarios open the PORTFOLIO tab, where the report is shown. The demo Home
        // opens HOME with the DEMO view and still carries the populated report.
        when (screen) {
            // The demo report with no account view selected.
            "182-perf-demo" -> shell(state(null, report), ClientTab.PORTFOLIO, false)
            // Real account view without a report — the empty state.
            "182-perf-real-empty" -> shell(state(AccountView.REAL, null), ClientTab.PORTFOLIO, false)
            // The signed-in demo Home.
            "182-home-demo" -> shell(state(AccountView.DEMO, report), ClientTab.HOME, false)
        }
    }
}
