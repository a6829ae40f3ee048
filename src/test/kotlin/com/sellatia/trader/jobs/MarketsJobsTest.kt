/*
 * Covers markets, the chart, AI scans and order flows, each starting from a signed-in session
 * whose demo is the practice account. signIn fills vm, seed and id in that order; j34 instead
 * takes its view model from a launched screen. bridgeLink switches the home to the bridge's REAL
 * view, and later calls then go through the broker's market data and the app's own account. Each
 * test waits on state fields that the view model sets once its background work has ended.
 */
package com.sellatia.trader.jobs

import com.sellatia.trader.ClientState
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.data.AiDecision
import com.sellatia.trader.data.ChartFeed
import com.sellatia.trader.data.KavixActivity
import com.sellatia.trader.jobs.JobSeed.Companion.EMAIL
import com.sellatia.trader.jobs.JobSeed.Companion.signOut
import java.math.BigDecimal
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J32-J37: markets, the chart, the AI and trading, on the demo account the home shows (J35 in the REAL view of a bridge link). */
@RunWith(RobolectricTestRunner::class)
class MarketsJobsTest : StandInTest() {
    /**
     * The fields are lateinit because signIn or j34 sets them, and stop checks that vm is
     * initialized first.
     */
    private lateinit var vm: ClientViewModel
    private lateinit var seed: JobSeed
    private lateinit var id: String
    private val st: ClientState get() = vm.state.value

    @After fun stop() { if (::vm.isInitialized) signOut(vm) }

    private fun signIn(fund: Boolean = false, paid: Boolean = false) {
        vm = signedInVm(backend, EMAIL, paid = paid)
        seed = JobSeed(backend)
        id = seed.practiceId()
        if (fund) seed.fund(id)
        // Waits until the home's demo is the practice account and the market list has loaded;
        // later symbol picks need both.
        waitFor { st.demo?.accountId == id && st.markets.isNotEmpty() }
    }

    /** An MT5 demo linked through the bridge (its terminal has reported), which the app then shows; returns the connection id. */
    private fun bridgeLink(): String {
        // The link is made off-app, so a refresh is needed before the app shows it.
        val conn = seed.bridge("5012345")
        vm.refresh()
        waitFor { st.linkedConnection?.id == conn }
        return conn
    }

    @Test
    fun j32MarketsSymbolTimeframeChartCandlesAndLiveQuote() {
        signIn()
        // The test expects 18 markets in the list.
        assertEquals(18, st.markets.size)
        vm.selectSymbol("XAUUSD")
        vm.selectTimeframe("15m")
        vm.setChartVisible(true)
        waitFor { st.candles.isNotEmpty() && st.chartQuote?.symbol == "XAUUSD" }
        // Before any link the chart reads the terminal feed at the chosen timeframe.
        assertEquals(ChartFeed.TERMINAL to "15m", st.chartFeed to st.chartTimeframe)
        assertEquals("XAUUSD", st.selectedQuote!!.symbol)
        assertTrue(st.feedLive)
        bridgeLink()
        vm.selectTimeframe("15m") // outside the broker's candle timeframes: the client's own check answers
        waitFor { st.brokerMarketError != null }
        assertEquals("Unsupported broker candle timeframe", st.brokerMarketError)
        // A timeframe the broker does not serve moves the chart to the KAVIX feed.
        vm.selectTimeframe("1W")
        waitFor { st.chartFeed == ChartFeed.KAVIX && st.candles.size > 1 }
        // Consecutive weekly candles differ by 7 times 86,400,000 ms, that is 604,800,000 ms.
        assertEquals("a weekly candle spans a week", 7 * 86_400_000L, st.candles[1].openTime - st.candles[0].openTime)
        vm.scanBrokerAi()
        waitFor { st.brokerAiScan != null && !st.brokerAiLoading }
        assertTrue("every market row has its quote", st.brokerAiUniverse!!.eligible.all { st.brokerMarketQuotes[it.canonicalSymbol]?.quote != null })
        vm.setChartVisible(false)
        // Hiding the chart stops the live feed at once, with no wait.
        assertFalse(st.feedLive)
    }

    @Test
    fun j33AiScanOfTheBrokersMarkets() {
        signIn()
        val (conn, _) = seed.mt5("OrionMarkets-Demo", "7012345")
        vm.refresh()
        waitFor { st.linkedConnection?.id == conn }
        vm.scanBrokerAi()
        waitFor { st.brokerAiScan != null && !st.brokerAiLoading }
        val scan = st.brokerAiScan!!
        assertEquals(conn, scan.connectionId)
        // All 18 eligible markets are scanned, and each ends up either as a plan or as a no-trade.
        assertEquals(18, st.brokerAiUniverse!!.eligible.size)
        assertEquals(18, scan.plans.size + scan.noTrade.size)
        assertTrue(st.brokerAiActivity!!.isNotEmpty())
        assertNull(st.brokerAiError)
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp-xhdpi")
    fun j34FindAnOpportunity() {
        val screen = shellSignedIn(backend)
        vm = screen.client
        seed = JobSeed(backend)
        waitFor { st.markets.isNotEmpty() }
        bridgeLink()
        vm.scanBrokerAi() // the Trading page shows the plan under the broker's market rows
        waitFor { st.brokerAiScan != null && !st.brokerAiLoading }
        vm.selectSymbol("EURUSD")
        screen.tap("Trading")
        screen.tap("Find an opportunity")
        waitFor { st.activity == KavixActivity.PLAN_READY || st.activity == KavixActivity.SETUP_REJECTED }
        val plan = st.plan!!
        assertEquals("EURUSD", plan.symbol)
        // A NO_TRADE plan must carry a reason; any other plan must be ready with both a stop and a
        // first target.
        if (plan.decision == AiDecision.NO_TRADE) assertNotNull(st.planRejectedReason)
        else assertTrue(st.activity == KavixActivity.PLAN_READY && plan.stopLoss != null && plan.takeProfit1 != null)
        // The shown confidence is rounded to a whole percent: 0.734 gives 73%.
        assertTrue(screen.dump(), screen.waitForText("confidence ${(plan.confidence.toDouble() * 100).roundToInt()}%"))
    }

    @Test
    fun j35CheckRiskThenPracticeTrade() {
        signIn(paid = true)
        val conn = bridgeLink() // the REAL view: the app's own account, which the bridge trades
        val app = seed.appId()
        seed.setProfile(app, org.json.JSONObject().put("minAiConfidence", 0)) // any AI conviction may trade
        // The market and timeframe whose AI plan trades with the most conviction now.
        val (tf, symbol) = listOf("1H", "15m", "4H", "5m").flatMap { tf -> st.markets.map { tf to it.symbol } }.map { (tf, s) ->
            Triple(tf, s, seed.call("GET", "/ai/analysis/$s?timeframe=$tf", auth = false).getJSONObject("analysis"))
        }.filter { it.third.getString("decision") != "NO_TRADE" }.maxBy { it.third.getDouble("confidence") }.let { it.first to it.second }
        // The pick above asks the AI endpoint for every market in four timeframes and keeps the
        // tradable plan with the highest confidence, so the risk check below is expected to
        // approve.
        vm.selectTimeframe(tf)
        vm.selectSymbol(symbol)
        vm.findOpportunity()
        waitFor { st.activity == KavixActivity.PLAN_READY }
        vm.checkRisk()
        waitFor { st.decision != null && !st.busy }
        // On failure the assertion message lists the decision's reasons.
        assertEquals(st.decision!!.reasons.toString(), KavixActivity.RISK_APPROVED, st.activity)
        vm.confirmPracticeTrade()
        waitFor { st.lastFill != null && !st.busy }
        assertEquals(KavixActivity.POSITION_OPEN to symbol, st.activity to st.lastFill!!.symbol)
        waitFor { st.openPositions.any { it.id == st.lastFill!!.positionId } }
        // The filled position must also appear among the bridge connection's positions on the
        // server.
        assertTrue("the bridge's terminal holds it", seed.call("GET", "/v1/brokers/connections/$conn/positions").toString().contains(st.lastFill!!.positionId!!))
    }

    @Test
    fun j36ManualOrderTicketEvaluateConfirmAndClear() {
        signIn(fund = true)
        vm.selectSymbol("EURUSD")
        val ask = BigDecimal(st.selectedQuote!!.ask)
        val pips = BigDecimal("0.0030")
        // With an ask of 1.1000 the buy's stop is 1.0970 and its target 1.1060.
        vm.evaluateManualOrder("BUY", "0.10", (ask - pips).toPlainString(), (ask + pips + pips).toPlainString())
        waitFor { st.ticketDecision != null && !st.busy }
        assertEquals("APPROVED", st.ticketDecision!!.status)
        vm.confirmManualOrder()
        waitFor { st.lastFill != null && !st.busy }
        // Confirming fills the requested 0.10 and clears the ticket.
        assertEquals("0.10", st.lastFill!!.filledQuantity)
        assertNull(st.ticket)
        waitFor { st.openPositions.any { it.id == st.lastFill!!.positionId } }
        // A mirrored SELL is evaluated and then cleared without confirming, which drops both the
        // ticket and its decision.
        vm.evaluateManualOrder("SELL", "0.10", (ask + pips).toPlainString(), (ask - pips - pips).toPlainString())
        waitFor { st.ticketDecision != null && !st.busy }
        vm.clearTicket()
        assertNull(st.ticket)
        assertNull(st.ticketDecision)
    }

    @Test
    fun j37CloseHalfThenCloseThePosition() {
        signIn(fund = true)
        val position = seed.openPosition(id, "0.20")
        vm.refresh()
        waitFor { st.openPositions.any { it.id == position } }
        vm.closeHalf(position, "0.10")
        // Closing half of the 0.20 lots leaves 0.10 open on the same position id.
        waitFor { st.openPositions.firstOrNull { it.id == position }?.openQuantity == "0.10" }
        vm.closePosition(position)
        waitFor { st.openPositions.isEmpty() && st.history.any { it.id == position } }
        // The full close moves the position into history and leaves no open positions.
        assertEquals(KavixActivity.POSITION_CLOSED, st.activity)
    }
}
