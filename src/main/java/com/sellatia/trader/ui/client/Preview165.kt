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
internal object Preview165 {
    /**
     * These are the names that Render handles. Keep this set and the when branches in step.
     */
    val screens = setOf(
        "home-no-plan", "home-no-mt5", "home-waiting-activation",
        "home-offline", "home-turn-on", "home-trades", "tab-autopilot-rr",
        "risk-picker-goals", "home-slider-loading", "risk-level-fallback",
        "plans-rr", "live-trades-2", "live-trades-0", "plan-sheet",
        "risk-level", "risk-level-no-record"
    )

    @Composable
    fun Render(screen: String, shell: @Composable (ClientState, ClientTab) -> Unit) {
        // An unknown name falls to else and draws nothing. "risk-level-no-record" and
        // "risk-level-fallback" build the same state, with the preview removed.
        when (screen) {
            "live-trades-2" -> LiveTradesPreview(linked())
            "live-trades-0" -> LiveTradesPreview(
                linked().copy(brokerPositions = emptyList())
            )
            "home-slider-loading" -> shell(
                linked().copy(marketSymbols = emptyList()),
                ClientTab.HOME
            )
            "home-trades" -> shell(linked(), ClientTab.HOME)
            "home-offline" -> shell(linked(online = false), ClientTab.HOME)
            "home-turn-on" -> shell(linked(autopilot = false).copy(brokerPositions = emptyList()), ClientTab.HOME)
            "home-waiting-activation" -> shell(waiting(), ClientTab.HOME)
            "home-no-plan" -> shell(
                ClientState(phase = SessionPhase.SIGNED_IN, authUser = user, subscriptionPlans = plans,
                    currentSubscription = noPlan, marketSymbols = sampleMarkets, brokersLoaded = true,
                    metaApiLoaded = true, billingReady = true), ClientTab.HOME
            )
            "home-no-mt5" -> shell(
                ClientState(phase = SessionPhase.SIGNED_IN, authUser = user, subscriptionPlans = plans,
                    currentSubscription = active, marketSymbols = sampleMarkets, brokersLoaded = true,
                    metaApiLoaded = true, billingReady = true), ClientTab.HOME
            )
            "plans-rr" -> PremiumPlansScreen(
                ClientState(phase = SessionPhase.SIGNED_IN, authUser = user, subscriptionPlans = plans,
                    currentSubscription = noPlan, billingReady = true), PlanActions(), false, onBack = {}
            )
            "plan-sheet" -> {
                // The sheet is drawn alone on the page ground, pinned top-start. Its callbacks do
                // nothing.
                Box(webGround(Modifier.fillMaxSize()), contentAlignment = Alignment.TopStart) {
                    SubscribePromptSheet(PlanGate.NeedsPlan, plans, {}, {})
                }
            }
            "tab-autopilot-rr" -> shell(linked(), ClientTab.AUTOPILOT)
            "risk-level" -> RiskChoiceScreen(
                riskLevel(),
                onBack = {}, onSelect = {}, onSave = {}, onDismiss = {}, onConfirm = {}
            )
            "risk-picker-goals" -> WebPackages(
                linked(), onBack = {}, onGoalChange = {}, onRiskChange = {}, onSave = {}, onConfirm = {}
            )
            "risk-level-no-record" -> RiskChoiceScreen(
                // Same risk level state, but without the numeric preview.
                riskLevel().let { it.copy(riskChoice = it.riskChoice?.copy(preview = null)) },
                onBack = {}, onSelect = {}, onSave = {}, onDismiss = {}, onConfirm = {}
            )
            "risk-level-fallback" -> RiskChoiceScreen(
                riskLevel().let { it.copy(riskChoice = it.riskChoice?.copy(preview = null)) },
                onBack = {}, onSelect = {}, onSave = {}, onDismiss = {}, onConfirm = {}
            )
            else -> {}
        }
    }

    /** The live trades box on its own, under a heading. */
    @Composable
    private fun LiveTradesPreview(state: ClientState) {
        Column(
            webGround(Modifier.fillMaxSize()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            WebHeading("Live trades", "The MT5 Trade tab, phone-sized — the same box on Home and Trading.", "KAVIX AI · 1.6.5 PREVIEW")
            // The currency matches the USD used by every sample account.
            LiveTradesBox(state, "USD")
        }
    }

    // ── sample data ──────────────────────────────────────────────────────

    private fun riskLevel(): ClientState = linked().copy(
        currentSubscription = active.copy(maxRiskPerTradePct = 2.0),
        riskChoice = RiskChoiceState(
            cycleId = "t1",
            canChooseRisk = true,
            savedKey = null,
            selectedKey = "AI_GUARD",
            maxWeeklyLossPct = 3.0,
            weeklyGoalPct = 6.0,
            weeklyTradesMax = 4,
            preview = samplePreview()
        )
    )

    /**
     * Every amount in this preview is a fixed share of the 10200.00 balance, and oneR is 1% of it
     * (102.00). For SAFE, 0.5% gives riskAmount 51.00, 2% gives weeklyLossAmount 204.00, 3% gives
     * dayStopAmount 306.00 and 5% gives weeklyGoalAmount 510.00. Keep these in step if the balance
     * changes.
     */
    private fun samplePreview(): RiskRewardPreview = RiskRewards.parsePreview(JSONObject("""
        {"balance":"10200.00","currency":"USD","oneR":"102.00",
         "presets":[
          {"key":"SAFE","riskPerTradePct":0.5,"maxWeeklyLossPct":2,"objectiveWeeklyPct":5,"riskAmount":"51.00","weeklyLossAmount":"204.00","dayStopPct":3,"dayStopAmount":"306.00","weeklyGoalAmount":"510.00","allowed":true},
          {"key":"BALANCED","riskPerTradePct":1,"maxWeeklyLossPct":5,"objectiveWeeklyPct":10,"riskAmount":"102.00","weeklyLossAmount":"510.00","dayStopPct":3,"dayStopAmount":"306.00","weeklyGoalAmount":"1020.00","allowed":true},
          {"key":"GROWTH","riskPerTradePct":2,"maxWeeklyLossPct":5,"objectiveWeeklyPct":20,"riskAmount":"204.00","weeklyLossAmount":"510.00","dayStopPct":3,"dayStopAmount":"306.00","weeklyGoalAmount":"2040.00","allowed":true}],
         "selected":{"key":"BALANCED","saved":false,"protectAfterObjective":false},
         "record":{"published":false}}
    """.trimIndent()))

    /**
     * "home-no-plan" and "home-no-mt5" both reuse this signed-in user.
     */
    private val user = AuthUser("u-preview", "client@example.com", "ACTIVE", true)

    /**
     * planCode matches the GOLD_INTRADAY entry in plans. riskLevel() raises maxRiskPerTradePct to
     * 2.0 on a copy.
     */
    private val active = CurrentSubscription(
        planCode = "GOLD_INTRADAY", planName = "KAVIX Gold Intraday", status = "ACTIVE",
        activationPending = false, subscriptionId = "", maxRiskPerTradePct = 1.0
    )
    /**
     * A null code, name and status is what the "home-no-plan" and "plans-rr" screens are built on.
     */
    private val noPlan = CurrentSubscription(
        planCode = null, planName = null, status = null,
        activationPending = false, subscriptionId = ""
    )

    private val plans = listOf(
        gold("GOLD_STARTER", "KAVIX Gold Starter", "49", null, 1, listOf("H1")),
        gold("GOLD_INTRADAY", "KAVIX Gold Intraday", "99", "MOST POPULAR", 2, listOf("M15", "H1")),
    )

    /**
     * Only the code, name, price, badge, account count and timeframes differ between plans. The
     * riskPctOptions (SAFE 0.5, BALANCED 1.0) match the riskPerTradePct of the same keys in
     * samplePreview.
     */
    private fun gold(code: String, name: String, price: String, badge: String?,
                     accounts: Int, tf: List<String>) = SubscriptionPlan(
        code = code, name = name,
        description = "XAUUSD intraday inside fixed risk rules",
        priceMonthly = price, currency = "USD", badge = badge,
        forWho = "Gold traders", riskLabel = "Balanced 1%",
        features = listOf("Gold signals", "Autopilot inside your limits"),
        entitlements = PlanEntitlements(
            maxConcurrentAutopilots = 4, maxRiskPerTrade = 1.0,
            symbolsAllowed = listOf("XAUUSD"),
            maxBrokerAccounts = accounts, canAutoTrade = true,
            goldRules = GoldPlanRules(
                symbol = "XAUUSD",
                lotSizingMode = "RISK_PCT",
                timeframeAllowed = tf,
                riskPackAllowed = listOf("SAFE", "BALANCED"),
                riskPctOptions = mapOf("SAFE" to 0.5, "BALANCED" to 1.0),
                dayStopPct = 3.0,
                minBalance = 500.0
            )
        )
    )

    /**
     * Pack amounts are shares of capitalReference 10240.60. For AI_SAFE, 0.5% is 51.20, 2% is
     * 204.81 and 5% is 512.03. For AI_GUARD, 1% is 102.41, 3% is 307.22 and 6% is 614.44.
     * defaultPack matches the selectedKey in riskLevel() and the selectedPack in linked().
     */
    private val packs = RiskPacks(
        symbol = "XAUUSD", price = "4394.40", contractSize = 120,
        capitalReference = "10240.60", currency = "USD",
        defaultPack = "AI_GUARD",
        packs = listOf(
            pack("AI_SAFE", "Careful", "0.5", "51.20", "2", "204.81", "512.03"),
            pack("AI_GUARD", "Balanced", "1", "102.41", "3", "307.22", "614.44"),
        ),
        disclaimer = "Trading involves risk. A package limits it; it cannot remove it."
    )

    /**
     * Arguments are positional: daily fills realRiskPerTradeMax, dailyMoney fills
     * totalRiskOpenMax, and weekly fills weeklyRiskCap. The weeklyObjective is money doubled,
     * formatted with Locale.ENGLISH so the decimal separator is always "." (51.20 becomes
     * "102.40").
     */
    private fun pack(code: String, name: String, pct: String, money: String,
                     daily: String, dailyMoney: String, weekly: String) = RiskPack(
        key = code, name = name, forWho = "Sample package for the preview",
        approxHolding = "Intraday", frequency = "2–4 trades a day", openPositionFor = "hours",
        riskPerTradePct = pct, realRiskPerTradeMax = daily, maxTradesPerDay = 4,
        maxTradesPerDayAdvanced = 2,
        safetyMultiplier = "0.7", safetyFactor = "2",
        maximumOpenRisk = money, totalRiskOpenMax = dailyMoney,
        weeklyRiskCap = weekly, weeklyRealRiskMaxPct = "0.10",
        realWeeklyRiskMax = "88.00", realRiskHard = money,
        weeklyObjective = String.format(Locale.ENGLISH, "%.2f", money.toDouble() * 2),
        legendVersion = false, scenarios = emptyList(),
        outlook = PackOutlook(
            totalTrades = 40, note = "sample",
            winRatePct = "33.3",
            scenarios = listOf(
                PackScenario(40, "-120.00", "-1.2", "LOSS", false),
                PackScenario(55, "410.00", "4.0", "GAIN", false),
            ),
            disclaimer = "Scenarios, not promises."
        )
    )

    // ── state shapes ─────────────────────────────────────────────────────

    private fun linked(online: Boolean = true, autopilot: Boolean = true) = ClientState(
        phase = SessionPhase.SIGNED_IN, authUser = user,
        subscriptionPlans = plans, currentSubscription = active,
        billingReady = true,
        brokerConnections = listOf(bridge(online, autopilot)),
        brokersLoaded = true,
        metaApiLoaded = true,
        autopilotSnapshot = AutopilotSnapshot(
            agent = agent(if (autopilot) "ACTIVE" else "DISABLED"), activeTrades = 0,
            automationLevel = 2, selectedPack = "AI_GUARD", riskPctPerTrade = "70",
            weeklyObjectiveNote = "Trader-selected objective — not guaranteed."
        ),
        autopilotEvents = listOf(AutopilotEvent(
            type = "ENTRY_PLACED", symbol = "XAUUSD",
            message = "BUY 0.12 at 4402.10 · SL 4396.00 · TP 4432.00",
            at = Instant.now().minusSeconds(900).toString()
        )),
        brokerPositions = positions,
        strategyPacks = packs,
        positionsFetchedAtMs = System.currentTimeMillis() - 2_000,
        marketSymbols = sampleMarkets
    )

    /**
     * The deadline is 40 s in the past when this state is built, so the activation wait has
     * already run out. No brokerConnections are set. The wait's bridgeId matches the only MetaApi
     * row, "c-real".
     */
    private fun waiting() = ClientState(
        phase = SessionPhase.SIGNED_IN, authUser = user,
        subscriptionPlans = plans, currentSubscription = active,
        billingReady = true,
        brokersLoaded = true,
        metaApiLoaded = true,
        metaApiConnections = listOf(MetaApiConnectionRow(
            id = "c-real", status = "CONNECTED",
            label = "Exness · Exness-MT5Real8", accountMode = "REAL",
            currency = "USD", equity = "10240.60", connectedAt = "t1",
            trustedPermissionGranted = true, trustedMode = "DISABLED",
            marketSupported = true, manualConnectionSupported = true,
            serverLabel = "Exness", serverName = "Exness-MT5Real8",
            accountMasked = "***4192", accountHandle = 500,
            equityText = "10318.10", openPositions = 6, readOnly = false,
            authGroup = "PENDING_KAVIX"
        )),
        activationWait = ActivationWait(
            bridgeId = "c-real",
            deadlineAtMs = System.currentTimeMillis() - 40_000
        ),
        marketSymbols = sampleMarkets
    )

    /**
     * The online flag sets lastSeenSeconds, lastSyncAt and stale together, so they always agree.
     * Online is 8 s ago; offline is 1380 s (23 min) ago and stale. The autopilot flag only
     * switches autopilotStatus.
     */
    private fun bridge(online: Boolean, autopilot: Boolean) = BrokerConnection(
        id = "debug-connection", brokerName = "Exness",
        accountLabel = "Exness-MT5Trial6", maskedLogin = "4142••••92",
        accountType = "DEMO", marginMode = "RETAIL_HEDGING",
        currency = "USD", leverage = 100,
        tradePermission = "TRADE_ENABLED", tradingEnvironment = "TRADE_ENABLED",
        tradingEnabled = true,
        autopilotStatus = if (autopilot) "AUTO_AUTHORIZED" else "UNAVAILABLE",
        connectionStatus = "CONNECTED", mode = "READ_ONLY",
        killSwitchOn = false, online = online, hasCredentials = true,
        trustedPermissionGranted = true,
        autopilotCredentialSource = "debug-preview",
        investorTradeCapability = "debug-only",
        figures = BrokerFigures("10240.60", "10318.10", "412.00", "9906.10", "2503.2", "77.50", 2, 0),
        lastSyncAt = Instant.now().minusSeconds(if (online) 8 else 1380).toString(),
        lastSeenSeconds = if (online) 8 else 1380,
        stale = !online, lastError = "", lastErrorCode = null, lastErrorAt = null
    )

    /**
     * lastRunAt is 95 s before the call. linked() builds a new agent on each call, so this time
     * moves with each render.
     */
    private fun agent(status: String) = AutopilotAgent(
        status = status, runType = "15m",
        symbols = listOf("XAUUSD", "EURUSD", "GBPUSD"),
        activeTrades = 2, riskPctPerTrade = "0.500",
        riskPackSelectionAllowed = true, riskPackPendingPack = null,
        riskPackPendingRiskPct = null,
        lastRunAt = Instant.now().minusSeconds(95).toString(), maxRiskPerTrade = "2.000"
    )

    /**
     * This is a val, so the Instant.now() offsets are taken once, when the object is first used.
     * The opening times then stay fixed for as long as the process lives. The pnl values are given
     * as text and not computed from the prices. The GBPUSD row sets magic instead of clientTag and
     * gives no swap.
     */
    private val positions = listOf(
        BrokerPositionPreview(
            symbol = "XAUUSD", ticket = "5056301", side = "BUY",
            volume = "0.12", entryPrice = "4402.10",
            currentPrice = "4407.20", pnl = "61.20",
            stopLoss = "4396.00", takeProfit = "4432.00",
            swap = "-0.42", openedAt = Instant.now().minusSeconds(900).toString(),
            clientTag = "KAVIXAI-7f3a9c0b1d2e"
        ),
        BrokerPositionPreview(
            symbol = "GBPUSD", ticket = "5056288", side = "SELL",
            volume = "0.90", entryPrice = "1.35640",
            currentPrice = "1.35459", pnl = "162.90",
            stopLoss = "1.35840", takeProfit = "1.35240",
            openedAt = Instant.now().minusSeconds(10_800).toString(),
            magic = "2609770"
        ),
    )

    /**
     * The spread column is ask minus bid. For EURUSD, 1.16406 − 1.16398 = 0.00008.
     * "home-slider-loading" replaces this list with an empty one.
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
