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
 * Renders the client shell with fixed ClientState values picked by the "screen" and "theme" intent
 * extras.
 */
class UiPreviewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or any unrecognised value falls through to the default state below.
        val screen = intent.getStringExtra("screen") ?: "home"
        setContent {
            // Only the exact value "light" selects the light theme; a missing or different extra
            // gives dark. Remembered so a toggle from the shell survives recomposition.
            var theme by remember {
                mutableStateOf(
                    if (intent.getStringExtra("theme") == "light") {
                        ThemePreference.LIGHT
                    } else {
                        ThemePreference.DARK
                    },
                )
            }
            KavixTheme(theme) {
                val onThemeChange: (ThemePreference) -> Unit = { theme = it }
                when (screen) {
                    "access" -> DisconnectedShellPreview(theme, onThemeChange, initial = accessPreviewState())
                    "market" -> DisconnectedShellPreview(theme, onThemeChange, initial = marketPreviewState())
                    "scan" -> DisconnectedShellPreview(theme, onThemeChange, initial = scanPreviewState(withPlan = true))
                    "no-trade" -> DisconnectedShellPreview(theme, onThemeChange, initial = scanPreviewState(withPlan = false))
                    "rich" -> DisconnectedShellPreview(theme, onThemeChange, initial = richPreviewState())
                    "blocked" -> DisconnectedShellPreview(theme, onThemeChange, initial = blockedPreviewState())
                    else -> DisconnectedShellPreview(theme, onThemeChange)
                }
            }
        }
    }

    @Composable
    private fun DisconnectedShellPreview(
        theme: ThemePreference,
        onThemeChange: (ThemePreference) -> Unit,
        initial: ClientState = ClientState(
            connectionsLoaded = true,
        ),
        initialTab: ClientTab = ClientTab.HOME,
        launchNotices: Boolean = true,
    ) {
        // Seeded from initial only on first composition. The callbacks below mutate this local
        // copy, and later changes to initial are ignored.
        var state by remember { mutableStateOf(initial) }
        val openSetup = {
            state = state.copy(
                connectFlow = ConnectFlowState(
                    brokers = previewBrokers(),
                    directory = mergeDirectory(null),
                    savedAccounts = previewSaved(),
                ),
            )
        }
        val closeSetup = { state = state.copy(connectFlow = null) }
        // The safe call leaves connectFlow null when setup is not open, so choosing a broker then
        // does nothing.
        val chooseBroker: (Boolean) -> Unit = { manager ->
            state = state.copy(
                connectFlow = state.connectFlow?.copy(
                    step = ConnectStep.BROKER,
                    showManagerAlternative = manager,
                ),
            )
        }

        // Only open, close and step navigation touch state; search, broker and server choices do
        // nothing.
        val connectActions = ConnectActions(
            onOpen = openSetup,
            onClose = closeSetup,
            onOpenBrokerStep = chooseBroker,
            onChooseBroker = {},
            onChooseServer = {},
            onGoToStep = { step -> state = state.copy(connectFlow = state.connectFlow?.copy(step = step)) },
            onSearchDirectory = { _, _, _ -> },
            onVerifyReadOnly = {},
            onCloseSearch = {},
        )

        val support = SupportActions(
            onSetTopicFilter = {},
            onSelectConversation = {},
            onLeaveConversation = {},
            onStartConversation = {},
            onSendMessage = {},
            onEscalate = {},
            onCreateTicket = { _, _, _ -> },
            onRateConversation = { _, _ -> },
            onOpenAttachment = {},
        )

        // Only timeframe, account view, real account, pro mode and message dismissal change local
        // state. Every other callback is a no-op, so nothing here leaves the device.
        ClientShell(
            state = state,
            onRefresh = {},
            onOpenAutopilot = {},
            onToggleAutopilot = {},
            onOpenRisk = {},
            onSendChat = {},
            onSignIn = { _, _ -> },
            onSelectSymbol = {},
            onSearchSymbols = {},
            onOpenSymbol = {},
            onSelectTimeframe = { state = state.copy(chartTimeframe = it) },
            onSelectHorizon = {},
            onSetRiskPercent = {},
            support = support,
            voiceDeskSessionCreator = if (state.isGuest) null else {
                // Guests get no creator at all. For signed-in users the lambda is remembered, so
                // the shell receives the same instance on every recomposition rather than a new
                // one each time.
                remember {
                    {
                        // The .invalid top-level domain is reserved and never resolves, so no
                        // request from this session can reach a real host.
                        VoiceDeskSession(
                            KavixBackendClient("https://preview.invalid"),
                            {
                                // Returns the same fixed values on every call, with the zone id
                                // "UTC".
                                VoiceDeskSession.Snapshot(null, null, false, false, { null }, "UTC")
                            },
                            {},
                        )
                    }
                }
            },
            connect = connectActions,
            syncBroker = {},
            checkMt5Link = {},
            startMt5Link = {},
            resumeOrchestration = {},
            onSelectAccountView = { state = state.copy(accountView = it) },
            onSelectRealAccount = {
                state = state.copy(
                    accountView = AccountView.REAL,
                    realAccountId = it,
                )
            },
            onEditProfile = {},
            onSetNotificationsEnabled = {},
            onOpenGuide = {},
            onDataExport = {},
            onAccountDeletion = {},
            onSaveProfile = { _, _, _, _ -> },
            onCancelDeletion = {},
            onDetachAccount = {},
            onOpenTransfer = {},
            theme = theme,
            onThemeChange = onThemeChange,
            onToggleProMode = { state = state.copy(proMode = !state.proMode) },
            onClearError = {},
            onDismissMessages = { state = state.copy(message = null, error = null) },
            initialTab = initialTab,
            launchNotices = launchNotices,
        )
    }

    /** Sample saved accounts for the connect flow. */
    private fun previewSaved(): List<SavedAccount> = listOf(
        SavedAccount(
            target = "EXNESS",
            brokerDisplayName = "Exness",
            brokerServerOption = "b1",
            server = "Exness-MT5Trial6",
            accountOption = "s1",
            mode = "DEMO",
            accountHint = "100000001",
            useCount = 2,
        ),
        SavedAccount(
            target = "RICHRISE",
            brokerDisplayName = "Richrise Global",
            brokerServerOption = "b2",
            server = "RichriseGlobal-Trade",
            accountOption = "s2",
            mode = "DEMO",
            accountHint = "200002",
            useCount = 1,
        ),
    )

    /** Sample brokers for the connect flow. */
    private fun previewBrokers(): List<ConnectBroker> = listOf(
        ConnectBroker(
            serverOption = "b1",
            displayName = "Exness",
            target = "EXNESS",
            adapter = "INDIVIDUAL_MT5_BRIDGE",
            catalogueAccountLength = 6,
        ),
        ConnectBroker(
            serverOption = "b2",
            displayName = "Richrise Global",
            target = "RICHRISE",
            adapter = "INDIVIDUAL_MT5_BRIDGE",
            catalogueAccountLength = 2,
        ),
        ConnectBroker(
            serverOption = "b3",
            displayName = "Beirman Capital",
            target = "BEIRMAN",
            adapter = "INDIVIDUAL_MT5_BRIDGE",
            catalogueAccountLength = 1,
        ),
    )

    private fun previewConnectActions(): ConnectActions = ConnectActions(
        onOpen = {},
        onClose = {},
        onOpenBrokerStep = {},
        onChooseBroker = {},
        onChooseServer = {},
        onGoToStep = {},
        onSearchDirectory = { _, _, _ -> },
        onVerifyReadOnly = {},
        onCloseSearch = {},
    )

    private fun previewAuthorization() = TradingAuthorizationView(
        state = "BLOCKED",
        reason = "Execution adapter unavailable in preview",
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
        adapterAvailable = false,
        eventId = "preview",
    )

    /**
     * Derived from the rich state so everything except the connection and positions stays
     * identical. first() throws NoSuchElementException on an empty list; richPreviewState always
     * supplies exactly one connection.
     */
    private fun blockedPreviewState(): ClientState {
        val rich = richPreviewState()
        // Figures, sync time and age are cleared together, so the screen never shows numbers
        // without a sync time.
        val blocked = rich.brokerConnections.first().copy(
            syncEnabled = false,
            monitoringState = "UNAVAILABLE",
            sessionCredentialSaved = true,
            figures = null,
            syncedAt = null,
            figuresAgeSeconds = null,
        )
        return rich.copy(
            brokerConnections = listOf(blocked),
            positionRows = emptyList(),
        )
    }

    private fun richPreviewState(): ClientState {
        // Starts from the single-connection access state, which is what the first() call below
        // requires.
        val base = accessPreviewState()
        // These figures are kept consistent with one another. Equity 10318.10 = balance 10240.60 +
        // floating 77.50. Free margin 9906.10 = equity - margin 412.00. Floating 77.50 is also the
        // sum of the two positionRows, 61.20 + 16.30, and openPositions = 2 matches them.
        val demoFigures = BrokerFigures(
            balance = "10240.60",
            equity = "10318.10",
            floatingPnl = "77.50",
            margin = "412.00",
            freeMargin = "9906.10",
            marginLevelPercent = "2503.2",
            openPositions = 2,
            pendingOrders = 0,
        )
        // figuresAgeSeconds = 8 agrees with the "8s ago" text in the access state's health.
        val demoConnection =
            base.brokerConnections.first().copy(
                brokerName = "Exness",
                server = "Exness-MT5Trial6",
                accountHint = "1000••••01",
                mode = "DEMO",
                currency = "USD",
                leverage = 100,
                syncEnabled = true,
                monitoringState = "AUTO_AUTHORIZED",
                figures = demoFigures,
                syncedAt = "2026-09-10T12:58:20Z",
                figuresAgeSeconds = 8,
                readinessReason = "AUTOPILOT ON DEMO",
                readinessDetail = null,
            )
        // All four counts equal the eight assets listed. This instance is passed to both universe
        // and scan.universe, so the two views cannot disagree.
        val universe =
            BrokerAiUniverse(
                accountFingerprint = "debug-connection",
                assets =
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
                exclusions = emptyList(),
                counts =
                    BrokerAiUniverseCounts(
                        discovered = 8,
                        mapped = 8,
                        eligible = 8,
                        filtersActive = 8,
                    ),
                sourceStatus = "BROKER_BRIDGE",
                activeDataSource = "BROKER_BRIDGE",
            )

        // The agent watches 13 symbols, matching "Scanned 13" in the second activity row.
        return base.copy(
            user = AuthUser(
                userId = "u-preview",
                email = "preview.user@example.com",
                status = "ACTIVE",
                demoAvailable = true,
            ),
            brokerConnections = listOf(demoConnection),
            connectionsLoaded = true,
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
            activityRows = listOf(
                AutopilotEvent(
                    kind = "ENTRY_PLACED",
                    symbol = "XAUUSD",
                    safeDetail = "BUY 0.12 at 4402.10 · SL 4396.00 · TP 4432.00",
                    occurredAt = "2026-09-10T12:41:03Z",
                ),
                AutopilotEvent(
                    kind = "RUN_COMPLETED",
                    symbol = null,
                    safeDetail = "Scanned 13, placed 1, blocked 0",
                    occurredAt = "2026-09-10T12:58:26Z",
                ),
            ),
            selectedSymbol = "XAUUSD",
            chartTimeframe = "1H",
            positionRows = listOf(
                BrokerPositionPreview(
                    brokerTicket = "5056301",
                    symbol = "XAUUSD",
                    side = "BUY",
                    lots = "0.12",
                    openPrice = "4402.10",
                    floatingPnl = "61.20",
                ),
                BrokerPositionPreview(
                    brokerTicket = "5056288",
                    symbol = "GBPUSD",
                    side = "SELL",
                    lots = "0.90",
                    openPrice = "1.35640",
                    floatingPnl = "16.30",
                ),
            ),
            quotesBySymbol =
                mapOf(
                    richPreviewStateQuote("XAUUSD", "4394.34", "4394.46", "0.12", 2),
                    richPreviewStateQuote("EURUSD", "1.16398", "1.16399", "0.00001", 5),
                    richPreviewStateQuote("GBPUSD", "1.35561", "1.35568", "0.00007", 5),
                    richPreviewStateQuote("USDJPY", "153.619", "153.622", "0.003", 3),
                    richPreviewStateQuote("BTCUSD", "67285.4", "67301.9", "16.5", 1),
                    richPreviewStateQuote("ETHUSD", "2472.25", "2472.75", "0.50", 2),
                    richPreviewStateQuote("USDCHF", "0.80990", "0.80993", "0.00003", 5),
                    richPreviewStateQuote("AUDUSD", "0.72120", "0.72122", "0.00002", 5),
                ),
            recentScans = emptyList(),
            risk = previewRisk(),
            universe = universe,
            scan =
                BrokerAiScan(
                    discipline = "ANALYSIS_ONLY",
                    accountFingerprint = "debug-connection",
                    interval = "1H",
                    cycleStartedAt = "2026-09-10T12:58:20Z",
                    cycleCompletedAt = "2026-09-10T12:58:26Z",
                    scanStatus = "PLAN_READY",
                    activeDataSource = "BROKER_BRIDGE",
                    universe = universe,
                    riskEvidence = previewRisk(),
                    plans =
                        listOf(
                            BrokerAiPlanEvidence(
                                symbol = "XAUUSD",
                                sourceStatus = "BROKER_BRIDGE",
                                quoteAt = "2026-09-10T12:58:20Z",
                                reconciledAt = "2026-09-10T12:58:21Z",
                                providerFallback = 1,
                                axoraStatus = "XAUUSD",
                                primaryInterval = "1H",
                                side = "BUY",
                                conviction = "HIGH",
                                entryLow = "4392.10",
                                entryHigh = "4394.40",
                                stop = "4383.60",
                                target1 = "4408.20",
                                target2 = "4421.00",
                                riskReward = "2.1",
                                scenario = "TREND",
                                summary = "Pullback into a rising 1H trend; spread and freshness checks passed.",
                                invalidation = "A 1H close below 4383.60",
                                keeperStatus = "BROKER_AI",
                                provider = "shield-v3",
                                validUntil = "2026-09-10T12:58:21Z",
                                reasons = listOf("Trend alignment", "Fresh broker quote"),
                                risks = listOf("US data at 18:00"),
                            ),
                        ),
                    rejections =
                        listOf(
                            BrokerAiRejection("EURUSD", "Risk/reward threshold not met"),
                            BrokerAiRejection("USDJPY", "No confirmed entry"),
                            BrokerAiRejection("BTCUSD", "Spread too wide for the stop"),
                        ),
                    consensusFailures = emptyList(),
                    backoffActive = false,
                ),
            candleContract =
                BrokerCandleContract(
                    exposure = "BROKER",
                    accountFingerprint = "debug-connection",
                    symbol = "XAUUSD",
                    exactBrokerSymbol = "XAUUSD",
                    timeframe = "1H",
                    sourceStatus = "BROKER_BRIDGE",
                    activeDataSource = "sample",
                    freshness = BrokerFreshness(BrokerDataFreshness.FRESH, 30, 1, "sample"),
                    clockEvidence =
                        BrokerClockEvidence(
                            rollover = null,
                            sessionOpen = null,
                            closeToEntrySeconds = 0,
                        ),
                    // 90 synthetic hourly candles, each opening at the previous close.
                    candles =
                        buildList {
                            var openPrice = 4294.00
                            repeat(90) { index ->
                                val drift = sin(index / 7.0) * 3.2 + (if (index % 5 == 0) -4.1 else 1.3) + index * 0.02
                                val closePrice = openPrice + drift
                                // The high is always above both open and close, so low <= open,
                                // close <= high holds for every candle. For index 0: 4294.00 + 1.2
                                // + 0 = 4295.20.
                                val highPrice = max(openPrice, closePrice) + 1.2 + (index % 3)
                                // The low sits 1.1 plus a 0 to 1.8 step below the lower of open
                                // and close. For index 0: 4289.90 - 1.1 = 4288.80.
                                val lowPrice = min(openPrice, closePrice) - 1.1 - (index % 4) * 0.6
                                add(
                                    BrokerCandle(
                                        openTime = Instant.parse("2026-09-06T22:00:00Z").plusSeconds(index * 3600L).toString(),
                                        open = String.format(Locale.ENGLISH, "%.2f", openPrice),
                                        high = String.format(Locale.ENGLISH, "%.2f", highPrice),
                                        low = String.format(Locale.ENGLISH, "%.2f", lowPrice),
                                        close = String.format(Locale.ENGLISH, "%.2f", closePrice),
                                        volume = "1200",
                                        spreadPoints = 12,
                                        closedAt = "2026-09-10T12:58:21Z",
                                    ),
                                )
                                // Each open equals the previous close, so the series has no gaps
                                // between bars.
                                openPrice = closePrice
                            }
                        },
                ),
            concierge =
                listOf(
                    ChatMessage(
                        id = "p1",
                        role = ChatRole.USER,
                        body = "Why hasn't Autopilot traded EURUSD today?",
                        createdAt = "2026-10-18T09:00:00Z",
                    ),
                    ChatMessage(
                        id = "p2",
                        role = ChatRole.AI,
                        body =
                            "Sample answer for the preview: the last three EURUSD scans were passed " +
                                "over because the reward to the target was under 1.5 times the risk " +
                                "to the stop. Autopilot only enters when that threshold is met.",
                        createdAt = "2026-10-18T09:00:05Z",
                    ),
                ),
            today =
                TraderToday(
                    tradesToday = 3,
                    wins = 20,
                    realisedSinceNavBasis = "-12.40",
                    todayPnl = "309.54",
                    weekPnl = "31.00",
                    openPositions = 4,
                ),
            budget = "APPROVED",
            report =
                PerformanceReport(
                    closedTrades = 19,
                    openPositions = 2,
                    wins = 11,
                    losses = 8,
                    winRatePct = 57.9,
                    realisedPnl = "318.10",
                    grossProfit = "359.30",
                    grossLossAbsolute = "31.20",
                    averageWin = "10.00",
                    averageLoss = "65.05",
                    rewardRisk = "70.60",
                    expectancy = 1.62,
                    profitFactor = "8.37",
                    bestTrade = "90.00",
                    worstTrade = "-83.90",
                    maxDrawdownAbsolute = "96.40",
                    maxDrawdownPct = 160,
                    sampleConfidence = "OK",
                    verdict = "19 closed trades — enough to read a rate from.",
                    windowDays = 30,
                    equitySeries = listOf(0.0, 40.0, 20.0, 90.0, 70.0, 140.0, 110.0, 180.0, 240.0, 200.0, 290.0, 318.10),
                    bySymbol =
                        listOf(
                            PerformanceGroup("XAUUSD", 7, 5, "212.40"),
                            PerformanceGroup("EURUSD", 6, 3, "84.19"),
                            PerformanceGroup("USDCAD", 6, 3, "21.51"),
                        ),
                    recentTrades =
                        listOf(
                            ClosedTradeRow(
                                symbol = "XAUUSD",
                                side = "BUY",
                                volume = "0.12",
                                openPrice = "4388.20",
                                closePrice = "4396.15",
                                realisedPnl = "95.59",
                                closedAt = "2026-09-10T09:14:41Z",
                            ),
                            ClosedTradeRow(
                                symbol = "USDCAD",
                                side = "SELL",
                                volume = "0.90",
                                openPrice = "1.38010",
                                closePrice = "1.38062",
                                realisedPnl = "-46.49",
                                closedAt = "2026-09-09T21:07:12Z",
                            ),
                            ClosedTradeRow(
                                symbol = "EURUSD",
                                side = "BUY",
                                volume = "0.90",
                                openPrice = "1.16210",
                                closePrice = "1.16304",
                                realisedPnl = "84.19",
                                closedAt = "2026-09-09T14:32:50Z",
                            ),
                        ),
                    bySide =
                        listOf(
                            PerformanceGroup("BUY", 11, 7, "214.30"),
                            PerformanceGroup("SELL", 8, 4, "103.80"),
                        ),
                    byInstrumentType =
                        listOf(
                            PerformanceGroup("FX", 12, 6, "105.70"),
                            PerformanceGroup("METALS", 7, 5, "212.40"),
                        ),
                    // Running realised P&L, rounded to cents, one point per closed trade.
                    equityCurve =
                        run {
                            // cum is updated inside mapIndexed, so each point depends on the ones
                            // before it being visited in list order. The 19 entries match
                            // closedTrades = 19. The first ten running totals are 40, 20, 90, 70,
                            // 140, 110, 180, 240, 200, 290, which are the points of equitySeries.
                            // The last one, 318.10, matches realisedPnl and the final equitySeries
                            // value. Change all three together.
                            var cum = 0.0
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
                                cum += pnl
                                // Adding doubles leaves binary residue, so each total is rounded
                                // to cents. For example, 290 + 28.10 - 15.50 gives 302.60 after
                                // rounding. The days come from truncating i * 1.2, so i = 4 gives
                                // +4 days, i = 5 gives +6 and i = 18 gives +21. The hour cycles
                                // from 9:15 to 17:15 through i % 9.
                                CurvePoint(
                                    at =
                                        LocalDate
                                            .of(2026, 8, 20)
                                            .plusDays((i * 1.2).toLong())
                                            .atTime(9 + (i % 9), 15)
                                            .toInstant(ZoneOffset.UTC)
                                            .toString(),
                                    runningRealisedPnl = Math.round(cum * 100) / 100.0,
                                )
                            }
                        },
                ),
            transactions =
                listOf(
                    LedgerTransactionRow(
                        id = "t1",
                        kind = "TRADING_PROFIT",
                        status = "POSTED",
                        currency = "USD",
                        amount = "95.59",
                        detail = "XAUUSD closed",
                        phase = null,
                        occurredAt = "2026-09-10T09:14:41Z",
                    ),
                    LedgerTransactionRow(
                        id = "t2",
                        kind = "COMMISSION",
                        status = "POSTED",
                        currency = "USD",
                        amount = "-1.68",
                        detail = "XAUUSD",
                        phase = null,
                        occurredAt = "2026-09-10T09:14:41Z",
                    ),
                    LedgerTransactionRow(
                        id = "t3",
                        kind = "DEPOSIT",
                        status = "POSTED",
                        currency = "USD",
                        amount = "10000.00",
                        detail = "Deposit",
                        phase = "SANDBOX",
                        occurredAt = "2026-09-07T14:03:00Z",
                    ),
                ),
        )
    }

    /**
     * Returns a pair so the calls can feed mapOf directly, keyed by symbol. Pass spread as ask
     * minus bid, e.g. 4394.46 - 4394.34 = 0.12, and digits as the number of decimals in bid.
     */
    private fun richPreviewStateQuote(
        symbol: String,
        bid: String,
        ask: String,
        spread: String,
        digits: Int,
    ): Pair<String, BrokerQuoteContract> =
        symbol to
            BrokerQuoteContract(
                exposure = "BROKER",
                accountFingerprint = "debug-connection",
                symbol = symbol,
                exactBrokerSymbol = symbol,
                sourceStatus = "BROKER_BRIDGE",
                activeDataSource = "sample",
                freshness = BrokerFreshness(BrokerDataFreshness.FRESH, 30, 1, "sample"),
                clockEvidence =
                    BrokerClockEvidence(
                        rollover = null,
                        sessionOpen = null,
                        closeToEntrySeconds = 0,
                    ),
                quote =
                    BrokerQuoteValue(
                        bid = bid,
                        ask = ask,
                        spread = spread,
                        netSpreadAfterModeledCosts = null,
                        quoteTime = null,
                        digits = digits,
                    ),
            )

    /**
     * Always returns exactly one connection. richPreviewState and blockedPreviewState both call
     * first() on this list and would throw if it were empty.
     */
    private fun accessPreviewState(): ClientState {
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
     * The counts equal the three assets listed; keep them in step when editing.
     */
    private fun previewUniverse(): BrokerAiUniverse = BrokerAiUniverse(
        accountFingerprint = "debug-connection",
        assets = listOf(
            BrokerAiUniverseEntry("EURUSD", "EURUSD", "FOREX", 3, 0),
            BrokerAiUniverseEntry("XAUUSD", "XAUUSD", "METAL", 5, 0),
            BrokerAiUniverseEntry("GBPJPY", "GBPJPY", "FOREX", 7, 0),
        ),
        exclusions = emptyList(),
        counts = BrokerAiUniverseCounts(
            discovered = 3,
            mapped = 3,
            eligible = 3,
            filtersActive = 3,
        ),
        sourceStatus = "BROKER_BRIDGE",
        activeDataSource = "BROKER_BRIDGE",
    )

    /**
     * Shared by the market and scan states. checkedAt matches the scan's cycleCompletedAt in
     * scanPreviewState.
     */
    private fun previewRisk(): BrokerAiRisk = BrokerAiRisk(
        accountFingerprint = "debug-connection",
        checkedAt = "2026-08-26T10:24:31Z",
        checks = listOf(
            BrokerAiRiskCheck(
                "FRESH_QUOTES",
                "PASSED",
                "All eligible quotes are within the backend freshness limit.",
            ),
        ),
        allNewOrdersBlocked = true,
        analysisOnly = true,
    )

    /**
     * Adds only symbol, universe and risk to the access state; the connection is unchanged.
     */
    private fun marketPreviewState(): ClientState =
        accessPreviewState().copy(
            selectedSymbol = "EURUSD",
            connectionsLoaded = true,
            universe = previewUniverse(),
            risk = previewRisk(),
        )

    /**
     * withPlan switches four fields together. true gives PLAN_READY, one plan, no rejections and
     * no backoff. false gives NO_TRADE, no plans, two rejections and backoff on. Keeping them in
     * step avoids a screen showing a plan under a no-trade status.
     */
    private fun scanPreviewState(withPlan: Boolean): ClientState {
        val universe = previewUniverse()
        val risk = previewRisk()
        // riskReward 2.0 follows from the entry midpoint 2418.70: the stop is 9.60 away and
        // target2 is 19.20 away.
        val plan = BrokerAiPlanEvidence(
            symbol = "XAUUSD",
            sourceStatus = "BROKER_BRIDGE",
            quoteAt = "2026-08-26T10:24:30Z",
            reconciledAt = "2026-08-26T10:24:31Z",
            providerFallback = 1,
            axoraStatus = "XAUUSD",
            primaryInterval = "15m",
            side = "BUY",
            conviction = "HIGH",
            entryLow = "2418.60",
            entryHigh = "2418.80",
            stop = "2409.10",
            target1 = "2428.30",
            target2 = "2437.90",
            riskReward = "2.0",
            scenario = "TREND",
            summary = "Confirmed pullback with backend risk checks passed.",
            invalidation = "Close below 2409.10",
            keeperStatus = "BROKER_AI",
            provider = "shield-v3",
            validUntil = "2026-08-26T10:24:31Z",
            reasons = listOf("Trend alignment"),
            risks = emptyList(),
        )
        val scan = BrokerAiScan(
            discipline = "ANALYSIS_ONLY",
            accountFingerprint = "debug-connection",
            interval = "15m",
            cycleStartedAt = "2026-08-26T10:24:29Z",
            cycleCompletedAt = "2026-08-26T10:24:31Z",
            scanStatus = if (withPlan) "PLAN_READY" else "NO_TRADE",
            activeDataSource = "BROKER_BRIDGE",
            universe = universe,
            riskEvidence = risk,
            plans = if (withPlan) listOf(plan) else emptyList(),
            rejections = if (withPlan) {
                emptyList()
            } else {
                listOf(
                    BrokerAiRejection("EURUSD", "Risk/reward threshold not met"),
                    BrokerAiRejection("XAUUSD", "No confirmed entry"),
                )
            },
            consensusFailures = emptyList(),
            backoffActive = !withPlan,
        )
        // Built on the market state, so selectedSymbol, universe and risk match what the scan
        // itself carries.
        return marketPreviewState().copy(scan = scan)
    }
}
