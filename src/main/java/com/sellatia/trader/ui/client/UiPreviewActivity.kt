/*
 * Hosts a standalone Compose activity that renders the client shell from canned ClientState values
 * instead of live data. A "screen" string extra picks the content and a "theme" extra picks the
 * theme. onCreate either builds one of the local sample states and hands it to
 * DisconnectedShellPreview, or passes the name to a preview helper object whose screens set
 * contains it. DisconnectedShellPreview keeps the chosen state in Compose state and wires a few
 * ClientShell callbacks to copy-and-replace that state, so timeframe, account view, pro mode,
 * message dismissal and the start of the connect flow react, while the other callbacks do nothing.
 * The private builders layer on each other: accessPreviewState is the base, richPreviewState and
 * marketPreviewState extend it, and blockedPreviewState and scanPreviewState extend those two.
 */
package com.sellatia.trader.ui.client

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AuthUser
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.AutopilotEvent
import com.sellatia.trader.data.AutopilotSnapshot
import com.sellatia.trader.data.BrokerAiPlanEvidence
import com.sellatia.trader.data.BrokerAiRejection
import com.sellatia.trader.data.BrokerAiRisk
import com.sellatia.trader.data.BrokerAiRiskCheck
import com.sellatia.trader.data.BrokerAiScan
import com.sellatia.trader.data.BrokerAiUniverse
import com.sellatia.trader.data.BrokerAiUniverseCounts
import com.sellatia.trader.data.BrokerAiUniverseEntry
import com.sellatia.trader.data.BrokerCandle
import com.sellatia.trader.data.BrokerCandleContract
import com.sellatia.trader.data.BrokerClockEvidence
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerDataFreshness
import com.sellatia.trader.data.BrokerFigures
import com.sellatia.trader.data.BrokerFreshness
import com.sellatia.trader.data.BrokerHealth
import com.sellatia.trader.data.BrokerPositionPreview
import com.sellatia.trader.data.BrokerQuoteContract
import com.sellatia.trader.data.BrokerQuoteValue
import com.sellatia.trader.data.ChatMessage
import com.sellatia.trader.data.ChatRole
import com.sellatia.trader.data.ClosedTradeRow
import com.sellatia.trader.data.ConnectBroker
import com.sellatia.trader.data.CurvePoint
import com.sellatia.trader.data.KavixBackendClient
import com.sellatia.trader.data.LedgerTransactionRow
import com.sellatia.trader.data.PerformanceGroup
import com.sellatia.trader.data.PerformanceReport
import com.sellatia.trader.data.SafetyCheckRow
import com.sellatia.trader.data.SavedAccount
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.TraderToday
import com.sellatia.trader.data.TradingAuthorizationView
import com.sellatia.trader.data.VoiceDeskSession
import com.sellatia.trader.data.mergeDirectory
import com.sellatia.trader.ui.KavixTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Every state this activity renders is built from literals in this class or by the preview helper
 * objects it delegates to.
 */
class UiPreviewActivity : ComponentActivity() {
    /**
     * Both intent extras are read each time the activity is created, and the remembered values
     * below are not saved across recreation, so a recreated activity starts again from the extras.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes "home". Any name that matches neither a literal case nor a
        // helper object's screens set reaches the else branch, which shows the default
        // disconnected state on the HOME tab.
        val screen = intent.getStringExtra("screen") ?: "home"
        // The when below runs inside this Compose root, so the screen choice stays fixed while
        // theme changes recompose the content.
        setContent {
            // The preference is kept in remembered Compose state so that onThemeChange recomposes
            // KavixTheme and the shell with the new value; it is read from the extra again only
            // when the composition is created afresh.
            var theme by remember {
                mutableStateOf(
                    if (intent.getStringExtra("theme") == "light") {
                        // Only the exact lowercase value "light" selects LIGHT. A missing extra,
                        // "Light", "dark" or any other string gives DARK.
                        ThemePreference.LIGHT
                    } else {
                        ThemePreference.DARK
                    },
                )
            }
            // Every branch of the when, including the helper objects' screens, is drawn inside
            // KavixTheme, so a theme change reaches all of them.
            KavixTheme(theme) {
                // One setter is shared by every DisconnectedShellPreview call and by the shell
                // adapter below, so the theme toggle behaves the same on every screen.
                val onThemeChange: (ThemePreference) -> Unit = { theme = it }
                // Adapts DisconnectedShellPreview to a three-argument composable, so helper
                // objects supply their own state, starting tab and launch-notice flag while the
                // current theme and its setter stay bound here. SetupFlowPreviews and
                // HomeRiskPreviews get a two-argument wrapper that fixes launchNotices to true,
                // and SupportPreviews gets no shell.
                val shell: @Composable (ClientState, ClientTab, Boolean) -> Unit = { state, tab, launchNotices -> DisconnectedShellPreview(theme, onThemeChange, state, tab, launchNotices) }
                // Branches are tested top to bottom, so the six literal names win over any helper
                // screens set that also contains them. Among the helpers, the first set that
                // contains the name is used.
                when (screen) {
                    "access" -> DisconnectedShellPreview(theme, onThemeChange, initial = accessPreviewState())
                    "market" -> DisconnectedShellPreview(theme, onThemeChange, initial = marketPreviewState())
                    "scan" -> DisconnectedShellPreview(theme, onThemeChange, initial = scanPreviewState(withPlan = true))
                    "no-trade" -> DisconnectedShellPreview(theme, onThemeChange, initial = scanPreviewState(withPlan = false))
                    "rich" -> DisconnectedShellPreview(theme, onThemeChange, initial = richPreviewState())
                    "blocked" -> DisconnectedShellPreview(theme, onThemeChange, initial = blockedPreviewState())
                    in SetupFlowPreviews.screens -> SetupFlowPreviews.Render(screen) { s, t -> shell(s, t, true) }
                    in HomeRiskPreviews.screens -> HomeRiskPreviews.Render(screen) { s, t -> shell(s, t, true) }
                    in DemoPreviews.screens -> DemoPreviews.Render(screen, shell)
                    in PerformancePreviews.screens -> PerformancePreviews.Render(screen, shell)
                    in AccountHomePreviews.screens -> AccountHomePreviews.Render(screen, shell)
                    in HomeRecordPreviews.screens -> HomeRecordPreviews.Render(screen, shell)
                    in SupportPreviews.screens -> SupportPreviews.Render(screen)
                    else -> DisconnectedShellPreview(theme, onThemeChange)
                }
            }
        }
    }

    /**
     * Renders ClientShell around one mutable ClientState. The default initial sets
     * brokerConnectionsLoaded and directConnectionsLoaded to true and leaves every other field at
     * its ClientState default. Only the callbacks that assign state below change what is shown.
     */
    @Composable
    private fun DisconnectedShellPreview(
        theme: ThemePreference,
        onThemeChange: (ThemePreference) -> Unit,
        initial: ClientState = ClientState(
            brokerConnectionsLoaded = true, directConnectionsLoaded = true,
        ),
        initialTab: ClientTab = ClientTab.HOME,
        launchNotices: Boolean = true,
    ) {
        // remember reads initial only on the first composition of this call site, so a later
        // recomposition with a different initial keeps the current state. Each handler replaces
        // the whole value through copy, and that assignment is what triggers recomposition.
        var state by remember { mutableStateOf(initial) }
        // Builds a fresh ConnectFlowState on every open, so reopening after closeSetup discards
        // any step or type chosen earlier. It uses the sample broker and saved-account lists
        // below, with mergeDirectory given null.
        val openSetup = {
            state = state.copy(
                connectFlow = ConnectFlowState(
                    brokers = previewBrokers(),
                    directory = mergeDirectory(null),
                    saved = previewSaved(),
                ),
            )
        }
        // Setting connectFlow to null ends the flow. The handlers that step through it then find
        // null and leave it null.
        val closeSetup = { state = state.copy(connectFlow = null) }
        // Because of the safe call, choosing a type while no flow is open is ignored and
        // connectFlow stays null. With a flow open, it moves to ConnectStep.BROKER and records in
        // managerFlow which type was chosen.
        val chooseBroker: (Boolean) -> Unit = { manager ->
            state = state.copy(
                connectFlow = state.connectFlow?.copy(
                    step = ConnectStep.BROKER,
                    managerFlow = manager,
                ),
            )
        }

        // Only opening, closing, choosing the type and going back change state. Choosing a broker
        // or server, beginning, verifying and activating do nothing, so these actions can reach
        // the broker step and go back, but nothing here moves the flow further.
        val connectActions = ConnectActions(
            onOpen = openSetup,
            onClose = closeSetup,
            onChooseType = chooseBroker,
            onChooseBroker = {},
            onChooseServer = {},
            onBackTo = { step -> state = state.copy(connectFlow = state.connectFlow?.copy(step = step)) },
            onBegin = { _, _, _ -> },
            onVerify = {},
            onActivate = {},
        )

        // Every support callback does nothing, so support views reached through this shell show
        // only what the initial state already holds.
        val support = SupportActions(
            onAskTopic = {},
            onAskQuestion = {},
            onClearAnswer = {},
            onLoad = {},
            onOpenThread = {},
            onCloseThread = {},
            onOpenTicket = { _, _, _ -> },
            onReply = { _, _ -> },
            onResolve = {},
        )

        // Five callbacks change preview state: onSelectFrame sets chartTimeframe,
        // onSelectAccountView and onSelectMt5Account set accountView, onToggleProMode flips
        // proMode, and onDismissMessage clears both message and error. Theme changes go through
        // onThemeChange. All other handlers are empty, and the action holders at the end are built
        // with no arguments.
        ClientShell(
            state = state,
            onRefresh = {},
            onRefreshAutopilot = {},
            onSetAutopilot = {},
            onLoadRiskChoice = {},
            onAskAi = {},
            onCloseHalf = { _, _ -> },
            onSelectSymbol = {},
            onScanBrokerAi = {},
            onSetChartVisible = {},
            onSelectFrame = { state = state.copy(chartTimeframe = it) },
            onSelectHorizon = {},
            onSetObjective = {},
            supportActions = support,
            onNewVoiceDesk = run {
                // The shell offers no voice desk to guests. The lambda is remembered, so
                // the shell receives the same instance on every recomposition rather than a new
                // one each time.
                remember {
                    {
                        // Each call of the remembered factory builds a new session. The backend
                        // client's base address is under the reserved .invalid top-level domain,
                        // which never resolves, so any request it attempts cannot reach a server.
                        VoiceDeskSession(
                            KavixBackendClient("https://preview.invalid"),
                            {
                                // The provider is a lambda, so each time it is invoked it returns
                                // a fresh snapshot with null and false fields, a function
                                // returning null, and the string "UTC".
                                VoiceDeskSession.Snapshot(null, null, false, false, { null }, "UTC")
                            },
                            {},
                        )
                    }
                }
            },
            connectActions = connectActions,
            onLoadPortfolio = {},
            onLoadHomeRecord = {},
            onStartDemo = {},
            onResumeAutopilot = {},
            onSelectAccountView = { state = state.copy(accountView = it) },
            onSelectMt5Account = {
                state = state.copy(
                    accountView = AccountView.REAL,
                    preferredConnectionId = it,
                )
            },
            accountActions = AccountActions(),
            onSetSupportChatOpen = {},
            onReplayTour = {},
            onLoadPerformance = {},
            onLogout = {},
            onEvaluateManualOrder = { _, _, _, _ -> },
            onClearTicket = {},
            onDisconnectDirect = {},
            onLoadNotifications = {},
            theme = theme,
            onThemeChange = onThemeChange,
            onToggleProMode = { state = state.copy(proMode = !state.proMode) },
            onClearMessage = {},
            onDismissMessage = { state = state.copy(message = null, error = null) },
            initialTab = initialTab,
            launchNotices = launchNotices,
            onFindOpportunity = {}, onCheckRisk = {}, onPracticeTrade = {}, onClosePosition = {}, onRequestPlan = {},
            onSelectStyle = {}, onMarkNotificationRead = {}, onMarkAllNotificationsRead = {}, onSetAiLanguage = {},
            onSetSupportMode = {}, onNaturalVoice = { _, _ -> }, onLoadPackages = {}, onSaveRisk = {}, onLoadVetoWall = {},
            onRunAutopilotCycle = {}, onHaltAutopilot = {}, onSkipAppUpdate = {}, onAlertsOpened = {},
            onConfirmManualOrder = {}, onSetLiveTradesVisible = {}, onSetDemoAutopilot = {}, onDismissSubscribePrompt = {},
            onFinishTour = {}, planActions = PlanActions(), signUp = SignUpActions(), setup = SetupActions(),
        )
    }

    /** Sample saved accounts for the connect flow. */
    private fun previewSaved(): List<SavedAccount> = listOf(
        SavedAccount(
            brokerCode = "EXNESS",
            brokerName = "Exness",
            brokerId = "b1",
            serverName = "Exness-MT5Trial6",
            serverId = "s1",
            serverKind = "DEMO",
            login = "100000001",
            savedAt = 2,
        ),
        SavedAccount(
            brokerCode = "RICHRISE",
            brokerName = "Richrise Global",
            brokerId = "b2",
            serverName = "RichriseGlobal-Trade",
            serverId = "s2",
            serverKind = "DEMO",
            login = "200002",
            savedAt = 1,
        ),
    )

    /** Sample brokers for the connect flow. */
    private fun previewBrokers(): List<ConnectBroker> = listOf(
        ConnectBroker(
            id = "b1",
            name = "Exness",
            code = "EXNESS",
            connectorFamily = "INDIVIDUAL_MT5_BRIDGE",
            serverCount = 6,
        ),
        ConnectBroker(
            id = "b2",
            name = "Richrise Global",
            code = "RICHRISE",
            connectorFamily = "INDIVIDUAL_MT5_BRIDGE",
            serverCount = 2,
        ),
        ConnectBroker(
            id = "b3",
            name = "Beirman Capital",
            code = "BEIRMAN",
            connectorFamily = "INDIVIDUAL_MT5_BRIDGE",
            serverCount = 1,
        ),
    )

    /**
     * Builds a ConnectActions in which every callback, onBackTo included, ignores its arguments.
     */
    private fun previewConnectActions(): ConnectActions = ConnectActions(
        onOpen = {},
        onClose = {},
        onChooseType = {},
        onChooseBroker = {},
        onChooseServer = {},
        onBackTo = {},
        onBegin = { _, _, _ -> },
        onVerify = {},
        onActivate = {},
    )

    /**
     * Sample authorization in the BLOCKED status with execution disabled. Four of the six safety
     * checks pass, consent and the execution adapter fail, and only the adapter row has its last
     * flag set to true.
     */
    private fun previewAuthorization() = TradingAuthorizationView(
        status = "BLOCKED",
        blockedReason = "Execution adapter unavailable in preview",
        checks = listOf(
            SafetyCheckRow("ACCOUNT_VERIFIED", true, "Verified against the broker", false),
            SafetyCheckRow("ACCOUNT_CLASSIFIED", true, "REAL account", false),
            SafetyCheckRow("RISK_PER_TRADE_SET", true, "1.0% of equity", false),
            SafetyCheckRow("DAILY_LOSS_LIMIT_SET", true, "3.0%", false),
            SafetyCheckRow("CONSENT_RECORDED", false, "Not yet accepted", false),
            SafetyCheckRow(
                "EXECUTION_ADAPTER_AVAILABLE",
                false,
                "No execution adapter in this build",
                true,
            ),
        ),
        executionEnabled = false,
        executionReason = "preview",
    )

    /**
     * Derives the blocked screen from the rich one, so everything except the connection and the
     * open positions is shared with the "rich" screen, including the scan, chart and performance
     * samples.
     */
    private fun blockedPreviewState(): ClientState {
        // Building from the rich state reruns all of its sample construction, including the 90
        // candles, on every call.
        val rich = richPreviewState()
        // first() throws on an empty list, but richPreviewState always returns exactly one
        // connection. The copy turns terminal AutoTrading off and marks the execution capability
        // UNAVAILABLE while keeping tradeAllowed true. It also drops the figures and the snapshot
        // time and age, so the account shows no readings.
        val blocked = rich.brokerConnections.first().copy(
            terminalAutoTradingEnabled = false,
            kavixExecutionCapability = "UNAVAILABLE",
            tradeAllowed = true,
            figures = null,
            lastSnapshotAt = null,
            ageSeconds = null,
        )
        // The positions are cleared to match the dropped figures, which in the rich state report
        // two open positions.
        return rich.copy(
            brokerConnections = listOf(blocked),
            brokerPositions = emptyList(),
        )
    }

    /**
     * Starts from accessPreviewState and swaps its single connection for a demo account, then adds
     * the autopilot, quote, scan, candle, chat, daily-limit, performance and ledger samples. The
     * agent's 13 symbols match "Scanned 13" in the RUN_COMPLETED event. The ENTRY_PLACED detail
     * matches the XAUUSD position's side, volume and open price.
     */
    private fun richPreviewState(): ClientState {
        val base = accessPreviewState()
        // The figures agree with each other. Balance 10240.60 plus floating 77.50 gives equity
        // 10318.10, and equity minus used margin 412.00 gives free margin 9906.10. The floating
        // 77.50 equals the two positions' profits, 61.20 plus 16.30, and openPositions = 2 matches
        // those two positions.
        val demoFigures = BrokerFigures(
            balance = "10240.60",
            equity = "10318.10",
            floatingPnl = "77.50",
            usedMargin = "412.00",
            freeMargin = "9906.10",
            marginLevel = "2503.2",
            openPositions = 2,
            pendingOrders = 0,
        )
        // first() relies on accessPreviewState supplying exactly one connection. The copy keeps
        // every field not named here, including the id and health, and overrides the account
        // identity, execution flags, figures and banner text.
        val demoConnection =
            base.brokerConnections.first().copy(
                brokerName = "Exness",
                serverName = "Exness-MT5Trial6",
                loginMasked = "1000••••01",
                accountKind = "DEMO",
                currency = "USD",
                leverage = 100,
                terminalAutoTradingEnabled = true,
                kavixExecutionCapability = "AUTO_AUTHORIZED",
                figures = demoFigures,
                lastSnapshotAt = "2026-09-10T12:58:20Z",
                ageSeconds = 8,
                readOnlyBanner = "AUTOPILOT ON DEMO",
                accessWarning = null,
            )
        // The same instance is stored as brokerAiUniverse and inside the scan below, so the two
        // cannot disagree. All four counts are 8, matching the eight eligible entries, with none
        // excluded.
        val universe =
            BrokerAiUniverse(
                connectionId = "debug-connection",
                eligible =
                    listOf(
                        BrokerAiUniverseEntry("XAUUSD", "XAUUSD", "METAL", 1, 0),
                        BrokerAiUniverseEntry("EURUSD", "EURUSD", "FOREX", 1, 0),
                        BrokerAiUniverseEntry("GBPUSD", "GBPUSD", "FOREX", 1, 0),
                        BrokerAiUniverseEntry("USDJPY", "USDJPY", "FOREX", 1, 0),
                        BrokerAiUniverseEntry("BTCUSD", "BTCUSD", "CRYPTO", 1, 0),
                        BrokerAiUniverseEntry("ETHUSD", "ETHUSD", "CRYPTO", 1, 0),
                        BrokerAiUniverseEntry("USDCHF", "USDCHF", "FOREX", 1, 0),
                        BrokerAiUniverseEntry("AUDUSD", "AUDUSD", "FOREX", 1, 0),
                    ),
                excluded = emptyList(),
                counts =
                    BrokerAiUniverseCounts(
                        brokerListed = 8,
                        mapped = 8,
                        freshQuotes = 8,
                        eligible = 8,
                    ),
                brokerSymbolsFrom = "BROKER_BRIDGE",
                quotesFrom = "BROKER_BRIDGE",
            )

        // In the performance sample, 11 wins and 8 losses make the 19 closed trades, and 11 of 19
        // rounds to the 57.9 win rate. Gross 359.30 less commission 31.20 and swap 10.00 gives net
        // 318.10. The symbol, side and asset-class groups each sum to 19 trades, 11 wins and
        // 318.10. The traderToday risk budget 309.54 is 3% of the demo equity 10318.10 (309.543),
        // rounded to cents.
        return base.copy(
            user = AuthUser(
                id = "u-preview",
                email = "preview.user@example.com",
                status = "ACTIVE",
                emailVerified = true,
            ),
            brokerConnections = listOf(demoConnection),
            brokerConnectionsLoaded = true,
            autopilot = AutopilotSnapshot(
                AutopilotAgent(
                    "ACTIVE",
                    "15m",
                    listOf(
                        "AUDUSD",
                        "BTCUSD",
                        "ETHUSD",
                        "EURGBP",
                        "EURJPY",
                        "EURUSD",
                        "GBPJPY",
                        "GBPUSD",
                        "NZDUSD",
                        "USDCAD",
                        "USDCHF",
                        "USDJPY",
                        "XAUUSD",
                    ),
                    4,
                    null,
                    true,
                    null,
                    null,
                    "2026-09-10T12:58:26Z",
                ),
                2,
                2,
                "AI_DAILY_TRADER",
                "70",
                "No objective set",
            ),
            autopilotEvents = listOf(
                AutopilotEvent(
                    type = "ENTRY_PLACED",
                    symbol = "XAUUSD",
                    detail = "BUY 0.12 at 4402.10 · SL 4396.00 · TP 4432.00",
                    createdAt = "2026-09-10T12:41:03Z",
                ),
                AutopilotEvent(
                    type = "RUN_COMPLETED",
                    symbol = null,
                    detail = "Scanned 13, placed 1, blocked 0",
                    createdAt = "2026-09-10T12:58:26Z",
                ),
            ),
            selectedSymbol = "XAUUSD",
            chartTimeframe = "1H",
            brokerPositions = listOf(
                BrokerPositionPreview(
                    ticket = "5056301",
                    symbol = "XAUUSD",
                    side = "BUY",
                    volume = "0.12",
                    openPrice = "4402.10",
                    profit = "61.20",
                ),
                BrokerPositionPreview(
                    ticket = "5056288",
                    symbol = "GBPUSD",
                    side = "SELL",
                    volume = "0.90",
                    openPrice = "1.35640",
                    profit = "16.30",
                ),
            ),
            brokerMarketQuotes =
                mapOf(
                    previewQuote("XAUUSD", "4394.34", "4394.46", "0.12", 2),
                    previewQuote("EURUSD", "1.16398", "1.16399", "0.00001", 5),
                    previewQuote("GBPUSD", "1.35561", "1.35568", "0.00007", 5),
                    previewQuote("USDJPY", "153.619", "153.622", "0.003", 3),
                    previewQuote("BTCUSD", "67285.4", "67301.9", "16.5", 1),
                    previewQuote("ETHUSD", "2472.25", "2472.75", "0.50", 2),
                    previewQuote("USDCHF", "0.80990", "0.80993", "0.00003", 5),
                    previewQuote("AUDUSD", "0.72120", "0.72122", "0.00002", 5),
                ),
            brokerAiActivity = emptyList(),
            brokerAiRisk = previewRisk(),
            brokerAiUniverse = universe,
            brokerAiScan =
                BrokerAiScan(
                    mode = "ANALYSIS_ONLY",
                    connectionId = "debug-connection",
                    timeframe = "1H",
                    startedAt = "2026-09-10T12:58:20Z",
                    completedAt = "2026-09-10T12:58:26Z",
                    verdict = "PLAN_READY",
                    dataSource = "BROKER_BRIDGE",
                    universe = universe,
                    risk = previewRisk(),
                    plans =
                        listOf(
                            BrokerAiPlanEvidence(
                                brokerSymbol = "XAUUSD",
                                quoteSource = "BROKER_BRIDGE",
                                quoteTickTimeAt = "2026-09-10T12:58:20Z",
                                quoteCapturedAt = "2026-09-10T12:58:21Z",
                                quoteAgeSeconds = 1,
                                symbol = "XAUUSD",
                                timeframe = "1H",
                                decision = "BUY",
                                confidence = "HIGH",
                                entryLow = "4392.10",
                                entryHigh = "4394.40",
                                stopLoss = "4383.60",
                                takeProfit1 = "4408.20",
                                takeProfit2 = "4421.00",
                                riskReward = "2.1",
                                regime = "TREND",
                                explanation = "Pullback into a rising 1H trend; spread and freshness checks passed.",
                                invalidation = "A 1H close below 4383.60",
                                provider = "BROKER_AI",
                                modelVersion = "shield-v3",
                                dataTimestamp = "2026-09-10T12:58:21Z",
                                reasonsToTrade = listOf("Trend alignment", "Fresh broker quote"),
                                reasonsNotToTrade = listOf("US data at 18:00"),
                            ),
                        ),
                    noTrade =
                        listOf(
                            BrokerAiRejection("EURUSD", "Risk/reward threshold not met"),
                            BrokerAiRejection("USDJPY", "No confirmed entry"),
                            BrokerAiRejection("BTCUSD", "Spread too wide for the stop"),
                        ),
                    failed = emptyList(),
                    concludedNoOpportunity = false,
                ),
            brokerMarketCandles =
                BrokerCandleContract(
                    mode = "BROKER",
                    connectionId = "debug-connection",
                    brokerSymbol = "XAUUSD",
                    canonicalSymbol = "XAUUSD",
                    timeframe = "1H",
                    source = "BROKER_BRIDGE",
                    sourceDetail = "sample",
                    freshness = BrokerFreshness(BrokerDataFreshness.FRESH, 30, 1, "sample"),
                    clockEvidence =
                        BrokerClockEvidence(
                            venueTickTime = null,
                            bridgeCapturedAtUtc = null,
                            venueClockSkewSeconds = 0,
                        ),
                    // 90 synthetic hourly candles, each opening at the previous close.
                    candles =
                        buildList {
                            // The constant term is -4.1 on every fifth index and +1.3 on the
                            // others; the sine term swings within plus or minus 3.2, and index *
                            // 0.02 adds a slow upward tilt. Index 0 is a multiple of 5, so its
                            // drift is 0 - 4.1 + 0 = -4.1 and the first close is 4289.90. Index 1
                            // adds about 0.46 + 1.3 + 0.02 = 1.78, closing near 4291.68.
                            var openPrice = 4294.00
                            // Timestamps step one hour per index from the parsed instant, so the
                            // 90 candles run oldest first and span 89 hours.
                            repeat(90) { index ->
                                val drift = sin(index / 7.0) * 3.2 + (if (index % 5 == 0) -4.1 else 1.3) + index * 0.02
                                // The drift depends only on the index and never on the price, so
                                // changing the starting 4294.00 shifts every candle by the same
                                // amount.
                                val closePrice = openPrice + drift
                                // The wick above the body is 1.2 plus index % 3, cycling through
                                // 1.2, 2.2 and 3.2. For index 0, the high is 4294.00 + 1.2 =
                                // 4295.20.
                                val highPrice = max(openPrice, closePrice) + 1.2 + (index % 3)
                                // The wick below the body is 1.1 plus 0.6 for each step of index %
                                // 4, cycling through 1.1, 1.7, 2.3 and 2.9. For index 1, the low
                                // is min(4289.90, about 4291.68) - 1.7 = 4288.20, so the low
                                // always sits under both open and close.
                                val lowPrice = min(openPrice, closePrice) - 1.1 - (index % 4) * 0.6
                                // Floating-point noise from the repeated additions never shows,
                                // because every price is formatted to two decimals. Locale.ENGLISH
                                // keeps a period as the decimal separator whatever the device
                                // locale.
                                add(
                                    BrokerCandle(
                                        timestamp = Instant.parse("2026-09-06T22:00:00Z").plusSeconds(index * 3600L).toString(),
                                        open = String.format(Locale.ENGLISH, "%.2f", openPrice),
                                        high = String.format(Locale.ENGLISH, "%.2f", highPrice),
                                        low = String.format(Locale.ENGLISH, "%.2f", lowPrice),
                                        close = String.format(Locale.ENGLISH, "%.2f", closePrice),
                                        tickVolume = "1200",
                                        spreadPoints = 12,
                                        bridgeCapturedAtUtc = "2026-09-10T12:58:21Z",
                                    ),
                                )
                                // The unrounded close is carried forward, so each open is the
                                // exact double of the previous close and both format to the same
                                // string, leaving no gap between adjacent candles.
                                openPrice = closePrice
                            }
                        },
                ),
            supportChat =
                listOf(
                    ChatMessage(
                        id = "p1",
                        role = ChatRole.USER,
                        text = "Why hasn't Autopilot traded EURUSD today?",
                        at = "2026-10-18T09:00:00Z",
                    ),
                    ChatMessage(
                        id = "p2",
                        role = ChatRole.AI,
                        text =
                            "Sample answer for the preview: the last three EURUSD scans were passed " +
                                "over because the reward to the target was under 1.5 times the risk " +
                                "to the stop. Autopilot only enters when that threshold is met.",
                        at = "2026-10-18T09:00:05Z",
                    ),
                ),
            traderToday =
                TraderToday(
                    tradesUsed = 3,
                    tradesAllowed = 20,
                    realisedPnl = "-12.40",
                    riskBudget = "309.54",
                    riskUsed = "31.00",
                    maxOpen = 4,
                ),
            kycStatus = "APPROVED",
            performance =
                PerformanceReport(
                    closedTrades = 19,
                    openPositions = 2,
                    wins = 11,
                    losses = 8,
                    winRate = 57.9,
                    netPnl = "318.10",
                    grossPnl = "359.30",
                    commission = "31.20",
                    swap = "10.00",
                    averageWin = "65.05",
                    averageLoss = "70.60",
                    profitFactor = 1.62,
                    expectancy = "8.37",
                    bestTrade = "90.00",
                    worstTrade = "-83.90",
                    maxDrawdown = "96.40",
                    averageHoldingMinutes = 160,
                    reliabilityStatus = "OK",
                    reliabilityDetail = "19 closed trades — enough to read a rate from.",
                    minimumTrades = 30,
                    equityCurve = listOf(0.0, 40.0, 20.0, 90.0, 70.0, 140.0, 110.0, 180.0, 240.0, 200.0, 290.0, 318.10),
                    bySymbol =
                        listOf(
                            PerformanceGroup("XAUUSD", 7, 5, "212.40"),
                            PerformanceGroup("EURUSD", 6, 3, "84.19"),
                            PerformanceGroup("USDCAD", 6, 3, "21.51"),
                        ),
                    recent =
                        listOf(
                            ClosedTradeRow(
                                symbol = "XAUUSD",
                                side = "BUY",
                                quantity = "0.12",
                                entry = "4388.20",
                                close = "4396.15",
                                netPnl = "95.59",
                                closedAt = "2026-09-10T09:14:41Z",
                            ),
                            ClosedTradeRow(
                                symbol = "USDCAD",
                                side = "SELL",
                                quantity = "0.90",
                                entry = "1.38010",
                                close = "1.38062",
                                netPnl = "-46.49",
                                closedAt = "2026-09-09T21:07:12Z",
                            ),
                            ClosedTradeRow(
                                symbol = "EURUSD",
                                side = "BUY",
                                quantity = "0.90",
                                entry = "1.16210",
                                close = "1.16304",
                                netPnl = "84.19",
                                closedAt = "2026-09-09T14:32:50Z",
                            ),
                        ),
                    bySide =
                        listOf(
                            PerformanceGroup("BUY", 11, 7, "214.30"),
                            PerformanceGroup("SELL", 8, 4, "103.80"),
                        ),
                    byAssetClass =
                        listOf(
                            PerformanceGroup("FX", 12, 6, "105.70"),
                            PerformanceGroup("METALS", 7, 5, "212.40"),
                        ),
                    // Running realised P&L, rounded to cents, one point per closed trade.
                    curve =
                        run {
                            // running is updated inside mapIndexed, so each point depends on the ones
                            // before it being visited in list order. The 19 entries match
                            // closedTrades = 19. The first ten running totals are 40, 20, 90, 70,
                            // 140, 110, 180, 240, 200, 290, which are the points of equitySeries.
                            // The last one, 318.10, matches realisedPnl and the final equitySeries
                            // value. Change all three together.
                            var running = 0.0
                            // After the first ten deltas, adding 28.10 reaches 318.10 at trade 11.
                            // The next six move the total through 302.60, 335.80, 348.20, 339.30,
                            // 364.30 and 317.81. Then +84.19 gives 402.00, and -83.90, the
                            // worstTrade value, returns it to 318.10, the netPnl.
                            listOf(
                                40.0,
                                -20.0,
                                70.0,
                                -20.0,
                                70.0,
                                -30.0,
                                70.0,
                                60.0,
                                -40.0,
                                90.0,
                                28.10,
                                -15.50,
                                33.20,
                                12.40,
                                -8.90,
                                25.0,
                                -46.49,
                                84.19,
                                -83.90,
                            ).mapIndexed { i, pnl ->
                                running += pnl
                                // Each point is placed int(i * 1.2) days after the start date, so
                                // i = 4 lands 4 days after it and i = 9 lands 10 days after. The
                                // hour is 9 + i % 9, running from 9 to 17 and wrapping back to 9
                                // at i = 9 and i = 18. Rounding running * 100 to a long and
                                // dividing by 100.0 strips floating-point noise from sums such as
                                // 317.81.
                                CurvePoint(
                                    at =
                                        LocalDate
                                            .of(2026, 8, 20)
                                            .plusDays((i * 1.2).toLong())
                                            .atTime(9 + (i % 9), 15)
                                            .toInstant(ZoneOffset.UTC)
                                            .toString(),
                                    cumulative = Math.round(running * 100) / 100.0,
                                )
                            }
                        },
                ),
            transactions =
                listOf(
                    LedgerTransactionRow(
                        id = "t1",
                        type = "TRADING_PROFIT",
                        status = "POSTED",
                        currency = "USD",
                        amount = "95.59",
                        reason = "XAUUSD closed",
                        reference = null,
                        createdAt = "2026-09-10T09:14:41Z",
                    ),
                    LedgerTransactionRow(
                        id = "t2",
                        type = "COMMISSION",
                        status = "POSTED",
                        currency = "USD",
                        amount = "-1.68",
                        reason = "XAUUSD",
                        reference = null,
                        createdAt = "2026-09-10T09:14:41Z",
                    ),
                    LedgerTransactionRow(
                        id = "t3",
                        type = "DEPOSIT",
                        status = "POSTED",
                        currency = "USD",
                        amount = "10000.00",
                        reason = "Deposit",
                        reference = "SANDBOX",
                        createdAt = "2026-09-07T14:03:00Z",
                    ),
                ),
        )
    }

    /**
     * Returns a symbol-to-contract pair so calls can sit directly inside mapOf; if two calls
     * shared a symbol, the later pair would replace the earlier. The key and both symbol fields
     * use the same string. The spread is passed in, not computed: for XAUUSD, 4394.46 minus
     * 4394.34 is the 0.12 given. digits matches the bid's decimal places, such as 5 for EURUSD.
     */
    private fun previewQuote(
        symbol: String,
        bid: String,
        ask: String,
        spread: String,
        digits: Int,
    ): Pair<String, BrokerQuoteContract> =
        symbol to
            BrokerQuoteContract(
                mode = "BROKER",
                connectionId = "debug-connection",
                brokerSymbol = symbol,
                canonicalSymbol = symbol,
                source = "BROKER_BRIDGE",
                sourceDetail = "sample",
                freshness = BrokerFreshness(BrokerDataFreshness.FRESH, 30, 1, "sample"),
                clockEvidence =
                    BrokerClockEvidence(
                        venueTickTime = null,
                        bridgeCapturedAtUtc = null,
                        venueClockSkewSeconds = 0,
                    ),
                quote =
                    BrokerQuoteValue(
                        bid = bid,
                        ask = ask,
                        spread = spread,
                        spreadPoints = null,
                        last = null,
                        digits = digits,
                    ),
            )

    /**
     * Base state for every local sample: one connection built through the positional
     * BrokerConnection constructor, plus a CONNECTED health row. Only brokerConnections is set, so
     * on the "access" screen brokerConnectionsLoaded and every other field keep their ClientState
     * defaults. marketPreviewState and richPreviewState set brokerConnectionsLoaded to true.
     */
    private fun accessPreviewState(): ClientState {
        // Positional arguments bind by order, so inserting or reordering a parameter of
        // BrokerHealth or BrokerConnection can move these values into different fields without a
        // compile error wherever the types still match.
        val health = BrokerHealth(
            "CONNECTED",
            "Connected",
            "Reading this account. Newest reading 8s ago.",
            null,
            true,
            false,
            8,
            true,
            "This MT5 login is able to trade. KAVIX still ships no execution adapter.",
        )
        // "debug-connection" is the connectionId used by every universe, risk, scan, quote and
        // candle sample in this class.
        return ClientState(
            brokerConnections = listOf(
                BrokerConnection(
                    "debug-connection",
                    "Broker supplied by API",
                    "Server supplied by API",
                    "Unavailable in screenshot host",
                    "REAL",
                    "RETAIL_HEDGING",
                    null,
                    null,
                    "TRADE_ENABLED",
                    "TRADE_ENABLED",
                    false,
                    "UNAVAILABLE",
                    "CONNECTED",
                    "READ_ONLY",
                    false,
                    true,
                    true,
                    false,
                    "debug-preview",
                    "debug-only",
                    null,
                    null,
                    8,
                    false,
                    "KAVIX EXECUTION IS UNAVAILABLE",
                    "This credential is trade-enabled. Terminal AutoTrading is a separate setting.",
                    null,
                    health,
                ),
            ),
        )
    }

    /**
     * A smaller universe for the market and scan screens: three eligible symbols, with every count
     * at 3. It is separate from the eight-symbol universe of the rich screen.
     */
    private fun previewUniverse(): BrokerAiUniverse = BrokerAiUniverse(
        connectionId = "debug-connection",
        eligible = listOf(
            BrokerAiUniverseEntry("EURUSD", "EURUSD", "FOREX", 3, 0),
            BrokerAiUniverseEntry("XAUUSD", "XAUUSD", "METAL", 5, 0),
            BrokerAiUniverseEntry("GBPJPY", "GBPJPY", "FOREX", 7, 0),
        ),
        excluded = emptyList(),
        counts = BrokerAiUniverseCounts(
            brokerListed = 3,
            mapped = 3,
            freshQuotes = 3,
            eligible = 3,
        ),
        brokerSymbolsFrom = "BROKER_BRIDGE",
        quotesFrom = "BROKER_BRIDGE",
    )

    /**
     * One passing check with both clean flags true. Each call returns a new instance, and
     * richPreviewState calls this twice, once for brokerAiRisk and once inside the scan.
     */
    private fun previewRisk(): BrokerAiRisk = BrokerAiRisk(
        connectionId = "debug-connection",
        evaluatedAt = "2026-08-26T10:24:31Z",
        checks = listOf(
            BrokerAiRiskCheck(
                "FRESH_QUOTES",
                "PASSED",
                "All eligible quotes are within the backend freshness limit.",
            ),
        ),
        cleanForPaper = true,
        cleanForAnalysis = true,
    )

    /**
     * Adds the small universe and risk to the base state and selects EURUSD, which is one of that
     * universe's symbols. Both scan screens build on this state.
     */
    private fun marketPreviewState(): ClientState =
        accessPreviewState().copy(
            selectedSymbol = "EURUSD",
            brokerConnectionsLoaded = true,
            brokerAiUniverse = previewUniverse(),
            brokerAiRisk = previewRisk(),
        )

    /**
     * A single flag drives verdict, plans, noTrade and concludedNoOpportunity together. The scan
     * is either PLAN_READY with one plan and no rejections, or NO_TRADE with no plans, two
     * rejections and concludedNoOpportunity set to true.
     */
    private fun scanPreviewState(withPlan: Boolean): ClientState {
        // These instances go only into the scan; marketPreviewState builds its own copies for the
        // top-level universe and risk fields.
        val universe = previewUniverse()
        val risk = previewRisk()
        // The plan's numbers fit its riskReward. The entry midpoint 2418.70 is 9.60 above the stop
        // at 2409.10, and the second target 2437.90 is 19.20 above the midpoint, a ratio of 2.0.
        // The first target 2428.30 is 9.60 away, a ratio of 1.0.
        val plan = BrokerAiPlanEvidence(
            brokerSymbol = "XAUUSD",
            quoteSource = "BROKER_BRIDGE",
            quoteTickTimeAt = "2026-08-26T10:24:30Z",
            quoteCapturedAt = "2026-08-26T10:24:31Z",
            quoteAgeSeconds = 1,
            symbol = "XAUUSD",
            timeframe = "15m",
            decision = "BUY",
            confidence = "HIGH",
            entryLow = "2418.60",
            entryHigh = "2418.80",
            stopLoss = "2409.10",
            takeProfit1 = "2428.30",
            takeProfit2 = "2437.90",
            riskReward = "2.0",
            regime = "TREND",
            explanation = "Confirmed pullback with backend risk checks passed.",
            invalidation = "Close below 2409.10",
            provider = "BROKER_AI",
            modelVersion = "shield-v3",
            dataTimestamp = "2026-08-26T10:24:31Z",
            reasonsToTrade = listOf("Trend alignment"),
            reasonsNotToTrade = emptyList(),
        )
        // startedAt and completedAt are two seconds apart. completedAt equals the plan's
        // dataTimestamp and the evaluatedAt in previewRisk.
        val scan = BrokerAiScan(
            mode = "ANALYSIS_ONLY",
            connectionId = "debug-connection",
            timeframe = "15m",
            startedAt = "2026-08-26T10:24:29Z",
            completedAt = "2026-08-26T10:24:31Z",
            verdict = if (withPlan) "PLAN_READY" else "NO_TRADE",
            dataSource = "BROKER_BRIDGE",
            universe = universe,
            risk = risk,
            plans = if (withPlan) listOf(plan) else emptyList(),
            noTrade = if (withPlan) {
                // With a plan, no rejections are listed, so XAUUSD appears only as the plan, and
                // the other two eligible symbols appear nowhere in the scan results.
                emptyList()
            } else {
                // Without a plan, EURUSD and XAUUSD are rejected, while GBPJPY, the third eligible
                // symbol, has neither a plan nor a rejection.
                listOf(
                    BrokerAiRejection("EURUSD", "Risk/reward threshold not met"),
                    BrokerAiRejection("XAUUSD", "No confirmed entry"),
                )
            },
            failed = emptyList(),
            concludedNoOpportunity = !withPlan,
        )
        // Only brokerAiScan is replaced, so "scan" and "no-trade" differ from "market" in that one
        // field alone.
        return marketPreviewState().copy(brokerAiScan = scan)
    }
}
