/*
 * Builds fixed sample client states and renders them through the app's real screens, so each
 * screen can be looked at on a device without a backend. The caller passes a screen name from the
 * set of names together with a shell composable. Render matches the name and either hands a
 * ClientState and tab to that shell or calls a screen composable directly, always with no-op
 * callbacks. Most states start from linked(), a signed-in user with one connected demo account,
 * and are then changed with copy() to empty, offline or other variants. Every sample is built in
 * memory, including risk figures parsed from an inline JSON preview.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatia.trader.ClientState
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.AuthUser
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.AutopilotEvent
import com.sellatia.trader.data.AutopilotSnapshot
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerFigures
import com.sellatia.trader.data.BrokerPositionPreview
import com.sellatia.trader.data.CurrentSubscription
import com.sellatia.trader.data.GoldPlanRules
import com.sellatia.trader.data.MetaApiConnectionRow
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.PackOutlook
import com.sellatia.trader.data.PackScenario
import com.sellatia.trader.data.PlanEntitlements
import com.sellatia.trader.data.PlanGate
import com.sellatia.trader.data.RiskChoiceState
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.RiskPacks
import com.sellatia.trader.data.RiskRewardPreview
import com.sellatia.trader.data.RiskRewards
import com.sellatia.trader.data.SubscriptionPlan

import java.time.Instant
import java.util.Locale

import org.json.JSONObject

// On-device preview: hand-built sample states rendered through the real screens,
// picked by screen name.
internal object HomeRiskPreviews {
    /**
     * Every name here has a matching branch in Render, so a caller can list these names to offer
     * each preview; a name added here without a branch renders nothing.
     */
    val screens = setOf(
        "home-no-plan", "home-no-mt5", "home-waiting-activation",
        "home-offline", "home-turn-on", "home-trades", "tab-autopilot-rr",
        "risk-picker-goals", "home-slider-loading", "risk-level-fallback",
        "plans-rr", "live-trades-2", "live-trades-0", "plan-sheet",
        "risk-level", "risk-level-no-record"
    )

    /**
     * Render takes no state of its own. Shell variants depend on the caller's shell to draw the
     * chosen tab, while the other branches draw their screen directly. Because linked() and
     * waiting() run on each call, relative timestamps such as the event time and the last snapshot
     * time are worked out again on every recomposition.
     */
    @Composable
    fun Render(screen: String, shell: @Composable (ClientState, ClientTab) -> Unit) {
        // Unknown names fall through to the empty else branch and draw nothing, with no error. The
        // two live-trades previews differ only by brokerPositions, with two sample positions in
        // one and an empty list in the other, and "home-slider-loading" stands for the loading
        // case by emptying markets.
        when (screen) {
            "live-trades-2" -> LiveTradesPreview(linked())
            "live-trades-0" -> LiveTradesPreview(
                linked().copy(brokerPositions = emptyList())
            )
            "home-slider-loading" -> shell(
                linked().copy(markets = emptyList()),
                ClientTab.HOME
            )
            "home-trades" -> shell(linked(), ClientTab.HOME)
            "home-offline" -> shell(linked(online = false), ClientTab.HOME)
            "home-turn-on" -> shell(linked(autopilot = false).copy(brokerPositions = emptyList()), ClientTab.HOME)
            "home-waiting-activation" -> shell(waiting(), ClientTab.HOME)
            "home-no-plan" -> shell(
                ClientState(phase = SessionPhase.SIGNED_IN, user = user, plans = plans,
                    subscription = noPlan, markets = sampleMarkets, brokerConnectionsLoaded = true,
                    directConnectionsLoaded = true, plansLoaded = true), ClientTab.HOME
            )
            "home-no-mt5" -> shell(
                ClientState(phase = SessionPhase.SIGNED_IN, user = user, plans = plans,
                    subscription = active, markets = sampleMarkets, brokerConnectionsLoaded = true,
                    directConnectionsLoaded = true, plansLoaded = true), ClientTab.HOME
            )
            "plans-rr" -> PremiumPlansScreen(
                ClientState(phase = SessionPhase.SIGNED_IN, user = user, plans = plans,
                    subscription = noPlan, plansLoaded = true), PlanActions(), false, onBack = {}
            )
            "plan-sheet" -> {
                // The plan sheet is drawn on its own over the page background, aligned top-start,
                // without the shell around it.
                Box(webGround(Modifier.fillMaxSize()), contentAlignment = Alignment.TopStart) {
                    // NeedsPlan is passed with the two sample plans, and both sheet callbacks do
                    // nothing.
                    SubscribePromptSheet(PlanGate.NeedsPlan, plans, {}, {})
                }
            }
            "tab-autopilot-rr" -> shell(linked(), ClientTab.AUTOPILOT)
            "risk-level" -> RiskChoiceScreen(
                riskLevel(),
                onBack = {}, onLoad = {}, onSave = {}, onOpenStyles = {}, onOpenTerms = {}
            )
            "risk-picker-goals" -> WebPackages(
                linked(), onBack = {}, onLoad = {}, onSelectStyle = {}, onRequestPlan = {}, onOpenTerms = {}
            )
            "risk-level-no-record" -> RiskChoiceScreen(
                // Same risk level state, but without the numeric preview.
                riskLevel().let { it.copy(riskChoice = it.riskChoice?.copy(preview = null)) },
                onBack = {}, onLoad = {}, onSave = {}, onOpenStyles = {}, onOpenTerms = {}
            )
            "risk-level-fallback" -> RiskChoiceScreen(
                riskLevel().let { it.copy(riskChoice = it.riskChoice?.copy(preview = null)) },
                onBack = {}, onLoad = {}, onSave = {}, onOpenStyles = {}, onOpenTerms = {}
            )
            else -> {}
        }
    }

    /** The live trades box on its own, under a heading. */
    @Composable
    private fun LiveTradesPreview(state: ClientState) {
        // Fills the screen with the page background, then pads by 16dp and stacks the heading and
        // box 12dp apart.
        Column(
            webGround(Modifier.fillMaxSize()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            WebHeading("Live trades", "The MT5 Trade tab, phone-sized — the same box on Home and Trading.", "KAVIX AI · 1.6.5 PREVIEW")
            // The box gets the linked() state and "USD" as its currency, matching the account
            // currency used by every sample.
            LiveTradesBox(state, "USD")
        }
    }

    // ── sample data ──────────────────────────────────────────────────────

    private fun riskLevel(): ClientState = linked().copy(
        subscription = active.copy(maxRiskPerTradePct = 2.0),
        riskChoice = RiskChoiceState(
            accountId = "t1",
            loaded = true,
            currentPct = null,
            packageCode = "AI_GUARD",
            maxDailyLossPct = 3.0,
            maxWeeklyLossPct = 6.0,
            maxTradesPerDay = 4,
            preview = samplePreview()
        )
    )

    /**
     * The JSON is internally consistent with a balance of 10200.00. oneR 102.00 is 1% of it, and
     * the preset amounts follow the same rule, for example SAFE at 0.5% gives riskAmount 51.00, a
     * 2% weekly loss gives 204.00 and a 3% day stop gives 306.00. BALANCED is selected but not
     * saved, and no record is published. The return type is nullable, and riskLevel() passes the
     * result on as it comes.
     */
    private fun samplePreview(): RiskRewardPreview? = RiskRewards.parsePreview(JSONObject("""
        {"balance":"10200.00","currency":"USD","oneR":"102.00",
         "presets":[
          {"key":"SAFE","riskPerTradePct":0.5,"maxWeeklyLossPct":2,"objectiveWeeklyPct":5,"riskAmount":"51.00","weeklyLossAmount":"204.00","dayStopPct":3,"dayStopAmount":"306.00","weeklyGoalAmount":"510.00","allowed":true},
          {"key":"BALANCED","riskPerTradePct":1,"maxWeeklyLossPct":5,"objectiveWeeklyPct":10,"riskAmount":"102.00","weeklyLossAmount":"510.00","dayStopPct":3,"dayStopAmount":"306.00","weeklyGoalAmount":"1020.00","allowed":true},
          {"key":"GROWTH","riskPerTradePct":2,"maxWeeklyLossPct":5,"objectiveWeeklyPct":20,"riskAmount":"204.00","weeklyLossAmount":"510.00","dayStopPct":3,"dayStopAmount":"306.00","weeklyGoalAmount":"2040.00","allowed":true}],
         "selected":{"key":"BALANCED","saved":false,"protectAfterObjective":false},
         "record":{"published":false}}
    """.trimIndent()))

    /**
     * A single signed-in user, shared by every state built below.
     */
    private val user = AuthUser("u-preview", "client@example.com", "ACTIVE", true)

    /**
     * The active subscription caps risk at 1.0% per trade. riskLevel() copies it with a 2.0% cap,
     * which matches the GROWTH preset's riskPerTradePct of 2.
     */
    private val active = CurrentSubscription(
        planCode = "GOLD_INTRADAY", planName = "KAVIX Gold Intraday", status = "ACTIVE",
        billingAvailable = false, note = "", maxRiskPerTradePct = 1.0
    )
    /**
     * All plan fields are null, so the home screen sees a signed-in user with no plan.
     */
    private val noPlan = CurrentSubscription(
        planCode = null, planName = null, status = null,
        billingAvailable = false, note = ""
    )

    /**
     * The two plans share every entitlement except price, badge, account count and timeframes, so
     * the plan screens show a real difference between them.
     */
    private val plans = listOf(
        gold("GOLD_STARTER", "KAVIX Gold Starter", "49", null, 1, listOf("H1")),
        gold("GOLD_INTRADAY", "KAVIX Gold Intraday", "99", "MOST POPULAR", 2, listOf("M15", "H1")),
    )

    /**
     * Each plan limits trading to XAUUSD with risk-percentage lot sizing. The gold rules allow
     * SAFE at 0.5% and BALANCED at 1.0%, a 3% daily loss stop and a 500 USD minimum balance.
     */
    private fun gold(code: String, name: String, price: String, badge: String?,
                     accounts: Int, timeframes: List<String>) = SubscriptionPlan(
        code = code, name = name,
        tagline = "XAUUSD intraday inside fixed risk rules",
        monthlyPrice = price, currency = "USD", badge = badge,
        audience = "Gold traders", suggestedRiskStyle = "Balanced 1%",
        features = listOf("Gold signals", "Autopilot inside your limits"),
        entitlements = PlanEntitlements(
            maxTradesPerDay = 4, maxRiskPerTradePct = 1.0,
            instrumentAccess = listOf("XAUUSD"),
            maxMt5Accounts = accounts, automatedExecution = true,
            goldPlan = GoldPlanRules(
                instrument = "XAUUSD",
                lotMode = "RISK_PCT",
                timeframes = timeframes,
                riskModes = listOf("SAFE", "BALANCED"),
                riskModePct = mapOf("SAFE" to 0.5, "BALANCED" to 1.0),
                dailyLossStopPct = 3.0,
                minAccountBalanceUsd = 500.0
            )
        )
    )

    /**
     * Pack amounts are taken from equity 10240.60. For example, 1% gives 102.41, 3% gives 307.22
     * and 6% gives 614.44. AI_GUARD is marked selected, matching the packageCode used in linked()
     * and riskLevel().
     */
    private val packs = RiskPacks(
        symbol = "XAUUSD", price = "4394.40", stopPips = 120,
        equity = "10240.60", currency = "USD",
        selected = "AI_GUARD",
        packs = listOf(
            pack("AI_SAFE", "Careful", "0.5", "51.20", "2", "204.81", "512.03"),
            pack("AI_GUARD", "Balanced", "1", "102.41", "3", "307.22", "614.44"),
        ),
        disclosure = "Trading involves risk. A package limits it; it cannot remove it."
    )

    private fun pack(code: String, name: String, pct: String, money: String,
                     daily: String, dailyMoney: String, weekly: String) = RiskPack(
        code = code, name = name, tagline = "Sample package for the preview",
        horizon = "Intraday", frequency = "2–4 trades a day", holding = "hours",
        riskPerTradePct = pct, maxDailyLossPct = daily, maxTradesPerDay = 4,
        maxOpenPositions = 2,
        minAiConfidence = "0.7", minRiskReward = "2",
        riskPerTrade = money, maxDailyLoss = dailyMoney,
        maxWeeklyLoss = weekly, lots = "0.10",
        marginRequired = "88.00", lossIfStopHit = money,
        gainIfTargetHit = String.format(Locale.ENGLISH, "%.2f", money.toDouble() * 2),
        belowMinimumLot = false, notes = emptyList(),
        outlook = PackOutlook(
            tradesPerMonth = 40, tradesAssumption = "sample",
            breakEvenWinRatePct = "33.3",
            scenarios = listOf(
                PackScenario(40, "-120.00", "-1.2", "LOSS", false),
                PackScenario(55, "410.00", "4.0", "GAIN", false),
            ),
            disclaimer = "Scenarios, not promises."
        )
    )

    // ── state shapes ─────────────────────────────────────────────────────

    private fun linked(online: Boolean = true, autopilot: Boolean = true) = ClientState(
        phase = SessionPhase.SIGNED_IN, user = user,
        plans = plans, subscription = active,
        plansLoaded = true,
        brokerConnections = listOf(bridge(online, autopilot)),
        brokerConnectionsLoaded = true,
        directConnectionsLoaded = true,
        autopilot = AutopilotSnapshot(
            agent = agent(if (autopilot) "ACTIVE" else "DISABLED"), freeSlots = 0,
            openPositions = 2, packageCode = "AI_GUARD", minConfidence = "70",
            objectiveLabel = "Trader-selected objective — not guaranteed."
        ),
        autopilotEvents = listOf(AutopilotEvent(
            type = "ENTRY_PLACED", symbol = "XAUUSD",
            detail = "BUY 0.12 at 4402.10 · SL 4396.00 · TP 4432.00",
            createdAt = Instant.now().minusSeconds(900).toString()
        )),
        brokerPositions = positions,
        riskPacks = packs,
        liveTradesUpdatedAt = System.currentTimeMillis() - 2_000,
        markets = sampleMarkets
    )

    /**
     * Unlike linked(), this state has no bridge connection. It has one real direct connection
     * whose realActivation is pending, plus an ActivationWait for the same id, "c-real", last
     * checked 40 seconds ago. That combination is the waiting-for-activation case.
     */
    private fun waiting() = ClientState(
        phase = SessionPhase.SIGNED_IN, user = user,
        plans = plans, subscription = active,
        plansLoaded = true,
        brokerConnectionsLoaded = true,
        directConnectionsLoaded = true,
        directConnections = listOf(MetaApiConnectionRow(
            id = "c-real", status = "CONNECTED",
            label = "Exness · Exness-MT5Real8", accountKind = "REAL",
            currency = "USD", balance = "10240.60", tradingAccountId = "t1",
            bound = true, autopilotStatus = "DISABLED",
            hasRiskProfile = true, realActivationRequired = true,
            brokerName = "Exness", serverName = "Exness-MT5Real8",
            loginMasked = "***4192", leverage = 500,
            equity = "10318.10", ageSeconds = 6, stale = false,
            realActivation = "PENDING_KAVIX"
        )),
        activation = ActivationWait(
            connectionId = "c-real",
            lastCheckedAt = System.currentTimeMillis() - 40_000
        ),
        markets = sampleMarkets
    )

    /**
     * online controls three linked fields together. terminalConnected, stale and the snapshot age
     * change at once, with 8 seconds when online and 1380 seconds, stale, when offline. autopilot
     * chooses the execution capability, while linked() uses the same flag to choose the agent
     * status, so the two never disagree.
     */
    private fun bridge(online: Boolean, autopilot: Boolean) = BrokerConnection(
        id = "debug-connection", brokerName = "Exness",
        serverName = "Exness-MT5Trial6", loginMasked = "4142••••92",
        accountKind = "DEMO", marginMode = "RETAIL_HEDGING",
        currency = "USD", leverage = 100,
        credentialAccessMode = "TRADE_ENABLED", accessMode = "TRADE_ENABLED",
        terminalAutoTradingEnabled = true,
        kavixExecutionCapability = if (autopilot) "AUTO_AUTHORIZED" else "UNAVAILABLE",
        status = "CONNECTED", mode = "READ_ONLY",
        killSwitch = false, terminalConnected = online, tradeAllowed = true,
        tradeExpert = true,
        agentName = "debug-preview",
        terminalInstanceKey = "debug-only",
        figures = BrokerFigures("10240.60", "10318.10", "412.00", "9906.10", "2503.2", "77.50", 2, 0),
        lastSnapshotAt = Instant.now().minusSeconds(if (online) 8 else 1380).toString(),
        ageSeconds = if (online) 8 else 1380,
        stale = !online, readOnlyBanner = "", accessWarning = null, freshnessWarning = null
    )

    /**
     * All times are measured back from Instant.now() when the call runs. The last run is 95
     * seconds back, so each rebuilt state shows a recent run.
     */
    private fun agent(status: String) = AutopilotAgent(
        status = status, timeframe = "15m",
        watchlist = listOf("XAUUSD", "EURUSD", "GBPUSD"),
        maxConcurrentPositions = 2, objectiveDailyPct = "0.500",
        protectAfterObjective = true, haltReason = null,
        haltedBy = null,
        lastRunAt = Instant.now().minusSeconds(95).toString(), objectiveWeeklyPct = "2.000"
    )

    /**
     * Unlike the times in linked(), these openedAt values are fixed once, when the object's
     * properties are first set. From then on they age along with the app instead of staying 15
     * minutes and 3 hours old. The two positions fill different optional fields, one a comment and
     * a swap, the other a magic value, so both shapes get shown.
     */
    private val positions = listOf(
        BrokerPositionPreview(
            symbol = "XAUUSD", ticket = "5056301", side = "BUY",
            volume = "0.12", openPrice = "4402.10",
            currentPrice = "4407.20", profit = "61.20",
            stopLoss = "4396.00", takeProfit = "4432.00",
            swap = "-0.42", openedAt = Instant.now().minusSeconds(900).toString(),
            comment = "KAVIXAI-7f3a9c0b1d2e"
        ),
        BrokerPositionPreview(
            symbol = "GBPUSD", ticket = "5056288", side = "SELL",
            volume = "0.90", openPrice = "1.35640",
            currentPrice = "1.35459", profit = "162.90",
            stopLoss = "1.35840", takeProfit = "1.35240",
            openedAt = Instant.now().minusSeconds(10_800).toString(),
            magic = "2609770"
        ),
    )

    /**
     * Six quote rows across FOREX, METAL and CRYPTO. In each row the last text value equals the
     * second price minus the first, for example 4394.62 − 4394.34 = 0.28. Every row passes true as
     * its final flag.
     */
    private val sampleMarkets = listOf(
        MobileMarketRow("EURUSD", "EUR/USD", "FOREX", "1.16398", "1.16406", "0.00008", true),
        MobileMarketRow("GBPUSD", "GBP/USD", "FOREX", "1.35561", "1.35573", "0.00012", true),
        MobileMarketRow("USDJPY", "USD/JPY", "FOREX", "153.619", "153.631", "0.012", true),
        MobileMarketRow("XAUUSD", "Gold / US Dollar", "METAL", "4394.34", "4394.62", "0.28", true),
        MobileMarketRow("EURGBP", "EUR/GBP", "FOREX", "0.84479", "0.84491", "0.00012", true),
        MobileMarketRow("BTCUSD", "Bitcoin / US Dollar", "CRYPTO", "67285.4", "67301.9", "16.5", true),
    )
}
