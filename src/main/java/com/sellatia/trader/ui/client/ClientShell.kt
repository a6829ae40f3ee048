/*
 * Composes the client's main shell. It keeps the flags for every overlay screen and sheet, picks
 * which overlay covers the screen, and otherwise draws a top bar, notices, the tab pager and a
 * bottom bar. Pages receive the flags as MutableState through ClientShellPagerContent and set
 * them. The when block then returns the first open full-screen overlay in a fixed priority order.
 * Pro mode returns early with Mt5Shell once the state and effects above it are in place. Sheets,
 * dialogs, the start-path question and the coach tour are drawn last, over the pager.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.Onboarding
import com.sellatia.trader.core.TradeHorizon
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.RiskRewardSelection
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.VoiceDeskSession
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBackground
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.kavix.EmergencyStopSheet
import com.sellatia.trader.ui.kavix.KavixConsoleTheme
import com.sellatia.trader.ui.kavix.KavixVetoWall
import com.sellatia.trader.ui.kavix.KavixWordmark
import com.sellatia.trader.ui.mt5.Mt5Shell
import kotlinx.coroutines.launch

/**
 * The WhatsApp link that the live-help sheet's WhatsApp action opens through openInChrome.
 */
private const val WHATSAPP_URL = "https://wa.me/915555501234"

/**
 * The signed-in (and guest) client: five pages in a pager with a bottom bar, the screens and sheets
 * the pages open, and pro mode, which swaps the whole shell for the MT5-style terminal.
 */
@Composable
fun ClientShell(
    state: ClientState,
    onFindOpportunity: () -> Unit,
    onScanBrokerAi: () -> Unit,
    onCheckRisk: () -> Unit,
    onPracticeTrade: () -> Unit,
    onClosePosition: (String) -> Unit,
    onCloseHalf: (String, String) -> Unit,
    onRequestPlan: (String) -> Unit,
    onSelectStyle: (String) -> Unit,
    onSelectSymbol: (String) -> Unit,
    onSelectFrame: (String) -> Unit,
    onSelectHorizon: (TradeHorizon) -> Unit,
    onSetObjective: (Double) -> Unit,
    supportActions: SupportActions,
    onNewVoiceDesk: () -> VoiceDeskSession,
    connectActions: ConnectActions,
    onLoadNotifications: () -> Unit,
    onMarkNotificationRead: (String) -> Unit,
    onMarkAllNotificationsRead: () -> Unit,
    onRefreshAutopilot: () -> Unit,
    onLoadPortfolio: () -> Unit,
    onLoadHomeRecord: () -> Unit,
    onLoadPerformance: (Int) -> Unit,
    onSelectAccountView: (AccountView) -> Unit,
    onSelectMt5Account: (String) -> Unit,
    onAskAi: (String) -> Unit,
    onSetAiLanguage: (String) -> Unit,
    onSetSupportMode: (String) -> Unit,
    onNaturalVoice: (String, String) -> Unit,
    onSetSupportChatOpen: (Boolean) -> Unit,
    onLoadPackages: () -> Unit,
    onLoadRiskChoice: () -> Unit,
    onSaveRisk: (RiskRewardSelection) -> Unit,
    accountActions: AccountActions,
    onLoadVetoWall: () -> Unit,
    onSetAutopilot: (Boolean) -> Unit,
    onRunAutopilotCycle: () -> Unit,
    onHaltAutopilot: () -> Unit,
    onDisconnectDirect: (String) -> Unit,
    onSkipAppUpdate: () -> Unit,
    onAlertsOpened: () -> Unit,
    onResumeAutopilot: () -> Unit,
    onEvaluateManualOrder: (String, String, String, String) -> Unit,
    onConfirmManualOrder: () -> Unit,
    onClearTicket: () -> Unit,
    onRefresh: () -> Unit,
    theme: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    onToggleProMode: () -> Unit,
    onLogout: () -> Unit,
    onDismissMessage: () -> Unit,
    onClearMessage: () -> Unit,
    initialTab: ClientTab = ClientTab.HOME,
    launchNotices: Boolean = true,
    onSetLiveTradesVisible: (Boolean) -> Unit,
    onSetChartVisible: (Boolean) -> Unit,
    onStartDemo: () -> Unit,
    onSetDemoAutopilot: (Boolean) -> Unit,
    planActions: PlanActions,
    onDismissSubscribePrompt: () -> Unit,
    onReplayTour: () -> Unit,
    onFinishTour: () -> Unit,
    signUp: SignUpActions,
    setup: SetupActions,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A tab missing from primaryClientTabs gives -1, which is clamped to the first page. The page
    // count is read from primaryClientTabs whenever the pager asks for it.
    val pager = rememberPagerState(initialPage = primaryClientTabs.indexOf(initialTab).coerceAtLeast(0)) {
        primaryClientTabs.size
    }
    // One registry serves the whole shell. It is provided below through LocalCoachRegistry and
    // handed to CoachTourOverlay, so marks set by the pages and the bars can be found by the tour.
    val registry = remember { CoachRegistry() }
    // Keyed on the context, so the prefs object is rebuilt only when the context changes.
    val howToPrefs = remember(context) { HowToUsePrefs(context) }

    // The flags the pages set; each overlay below clears its own flag when it closes.
    val showPlans = remember { mutableStateOf(false) }
    val confirmAutopilotOn = remember { mutableStateOf(false) }
    val showSupport = remember { mutableStateOf(false) }
    // Opening on the AI tab starts with the chat overlay showing, matching goTo, which opens chat
    // instead of paging for AI.
    val showChat = remember { mutableStateOf(initialTab == ClientTab.AI) }
    val showStop = remember { mutableStateOf(false) }
    val showPackages = remember { mutableStateOf(false) }
    val showAlerts = remember { mutableStateOf(false) }
    val showGuide = remember { mutableStateOf(false) }
    val showHowTo = remember { mutableStateOf(false) }
    // Holds which terms document to show, such as "risk"; null means closed.
    val showTerms = remember { mutableStateOf<String?>(null) }
    val showLiveHelp = remember { mutableStateOf(false) }
    val showProfile = remember { mutableStateOf(false) }
    val showSecurity = remember { mutableStateOf(false) }
    val showVerification = remember { mutableStateOf(false) }
    // The flags used only inside this function are delegated vars. The others stay MutableState
    // objects because they are handed to the page content and sheets.
    var showStyles by remember { mutableStateOf(false) }
    var showVoice by remember { mutableStateOf(false) }
    val showAutopilotLog = remember { mutableStateOf(false) }
    var showVetoWall by remember { mutableStateOf(false) }
    var showPositions by remember { mutableStateOf(false) }
    // Launch notices: the one-time how-to pages, then the start-path choice for a new member.
    var howToDone by rememberSaveable { mutableStateOf(!launchNotices || howToPrefs.seen()) }
    // The start-path answer lives only in saved state, not in HowToUsePrefs, so a new shell asks
    // again while the newMember conditions below still hold.
    var startPathDone by rememberSaveable { mutableStateOf(!launchNotices) }

    // AI opens the chat overlay instead of a page; every other tab animates the pager to its
    // index.
    val goTo: (ClientTab) -> Unit = { tab ->
        if (tab == ClientTab.AI) showChat.value = true
        else scope.launch { animatePagerToPage(pager, primaryClientTabs.indexOf(tab)) }
    }
    // Guests are sent to sign-up instead of the connect flow.
    val openConnect: () -> Unit = { if (state.isGuest) signUp.onOpen() else connectActions.onOpen() }
    // These copies route each flow's support link, and the connect flow's plans link, to this
    // shell's overlays, so those flows need no access to the flags.
    val setupActions = setup.copy(onOpenSupport = { showSupport.value = true })
    val plans = planActions.copy(onOpenSupport = { showSupport.value = true })
    val connect = connectActions.copy(onOpenSupport = { showSupport.value = true }, onOpenPlans = { showPlans.value = true })
    // onCall is null for guests. The same callback is handed to the chat screen below.
    val liveHelp = LiveHelpActions(
        onAiChat = { showChat.value = true },
        onTeamChat = { onSetSupportMode("team"); showChat.value = true },
        onCall = if (state.isGuest) null else { { showVoice = true } },
        onWhatsApp = { openInChrome(context, WHATSAPP_URL) },
        onSignIn = signUp.onOpen,
    )

    // Leaving the shell (sign-out) stops the live-trades poll; a phase change lands on Home.
    DisposableEffect(Unit) { LiveTradesVisibilityDisposer(onSetLiveTradesVisible) }
    // seenPhase starts at the current phase, so the effect's first run does not move the pager.
    // Only a real phase change returns it to the first page.
    var seenPhase by remember { mutableStateOf(state.phase) }
    LaunchedEffect(state.phase) {
        if (state.phase != seenPhase) {
            seenPhase = state.phase
            jumpPagerToFirstPage(pager)
        }
    }
    // Keyed on the message, so each new message restarts the clearing delay and a cleared message
    // cancels it.
    LaunchedEffect(state.message) { if (state.message != null) clearMessageAfterDelay(onClearMessage) }
    // A tapped trade alert opens the alerts screen.
    LaunchedEffect(state.openAlerts) { if (state.openAlerts) showAlerts.value = true }
    // Runs each time the alerts screen opens, not when it closes.
    LaunchedEffect(showAlerts.value) { if (showAlerts.value) onAlertsOpened() }
    // The plans step of onboarding opens the plans.
    LaunchedEffect(state.onboarding) { if (state.onboarding == Onboarding.PLANS) showPlans.value = true }
    // The effect enters composition with the chat and is disposed when showChat turns false or the
    // shell leaves. So support chat is marked open exactly while the chat screen is shown.
    if (showChat.value) {
        DisposableEffect(Unit) {
            onSetSupportChatOpen(true)
            onDispose { onSetSupportChatOpen(false) }
        }
    }
    // Back on any page except the first scrolls to the first page. On the first page Back is not
    // handled here.
    BackHandler(enabled = pager.currentPage != 0) { scope.launch { scrollPagerToFirstPage(pager) } }

    // The flags and effects above are set up before this return, so they keep their values across
    // a switch to pro mode and back.
    if (state.proMode) {
        // Back leaves the terminal for the simple shell once the terminal has nothing to close.
        BackHandler(onBack = onToggleProMode)
        // Pro mode receives the plain connectActions, not the copy that opens the shell's
        // overlays, since none of those overlays are drawn in this branch.
        Mt5Shell(
            state = state,
            onSelectSymbol = onSelectSymbol,
            onSelectTimeframe = onSelectFrame,
            onEvaluateOrder = onEvaluateManualOrder,
            onConfirmOrder = onConfirmManualOrder,
            onCancelOrder = onClearTicket,
            onClosePosition = onClosePosition,
            theme = theme,
            onThemeChange = onThemeChange,
            onLogout = onLogout,
            onDismissMessage = onDismissMessage,
            support = supportActions,
            connect = connectActions,
            onLoadNotifications = onLoadNotifications,
            onMarkNotificationRead = onMarkNotificationRead,
            onMarkAllNotificationsRead = onMarkAllNotificationsRead,
        )
        return
    }

    // Screens that cover the whole shell; the first one that is open wins.
    val flow = state.connectFlow
    val wizard = state.setup
    val signUpState = state.signUp
    // Only one full-screen overlay is drawn: the first true branch in this order. Each branch
    // returns from the shell, so the pager and sheets below are skipped while it shows.
    when {
        showVoice -> return VoiceTradeCallScreen(newSession = onNewVoiceDesk, onBack = { showVoice = false })
        // The setup wizard yields to sign-up, support and plans, so those can open from inside it
        // and hand back to it when closed.
        wizard != null && signUpState == null && !showSupport.value && !showPlans.value -> return SetupWizardScreen(
            state = state, setup = wizard, setupActions = setupActions, planActions = plans, connect = connect,
        )
        // The connect flow likewise yields to support and plans, which it opens through the
        // connect copy.
        flow != null && !showSupport.value && !showPlans.value -> return ConnectMt5Screen(flow, connect, connect.onClose, activationWait = state.activation)
        signUpState != null -> return SignUpSheet(signUpState, signUp)
        showChat.value -> return AiChatScreen(
            state = state, onAsk = onAskAi, onSetLanguage = onSetAiLanguage, onSetMode = onSetSupportMode,
            onNaturalVoice = onNaturalVoice, onCall = liveHelp.onCall, onBack = { showChat.value = false },
        )
        showSupport.value -> return SupportScreen(state, supportActions, { showSupport.value = false })
        showAlerts.value -> return NotificationsScreen(
            state, onLoadNotifications, onMarkNotificationRead, onMarkAllNotificationsRead, { showAlerts.value = false },
        )
        showPlans.value -> return Box(Modifier.fillMaxSize()) {
            // justSubscribed is true once the latest plan action carries a receipt or a trial.
            PremiumPlansScreen(
                state = state, actions = plans,
                justSubscribed = state.planAction?.let { it.receipt != null || it.trial != null } == true,
                onGoSetup = { showPlans.value = false; setup.onNext() },
                onBack = { showPlans.value = false },
            )
            // A payment sheet is laid over the plans only when the payment's plan code matches a
            // loaded plan.
            state.payment?.let { pay ->
                state.plans.firstOrNull { it.code == pay.planCode }?.let { plan ->
                    PlanPaySheet(plan = plan, payment = pay, mobile = state.profileDetails?.mobile, actions = plans)
                }
            }
        }
        // Styles sits above terms and risk choice in the order, so opening it from risk choice
        // covers that screen, and its back returns there.
        showStyles -> return WebPackages(
            state = state, onLoad = onLoadPackages, onSelectStyle = onSelectStyle, onRequestPlan = onRequestPlan,
            onOpenTerms = { showTerms.value = "risk" }, onBack = { showStyles = false }, onSetObjective = onSetObjective,
        )
        // The "terms" fallback only satisfies the nullable type, since this branch runs only when
        // the value is non-null.
        showTerms.value != null -> return TermsScreen(showTerms.value ?: "terms") { showTerms.value = null }
        showPackages.value -> return RiskChoiceScreen(
            state = state, onLoad = onLoadRiskChoice, onSave = onSaveRisk, onOpenStyles = { showStyles = true },
            onOpenTerms = { showTerms.value = "risk" }, onBack = { showPackages.value = false },
        )
        // The decision record loads each time this screen enters composition.
        showVetoWall -> return Column(webGround(Modifier.fillMaxSize()).statusBarsPadding()) {
            BackHandler { showVetoWall = false }
            LaunchedEffect(Unit) { onLoadVetoWall() }
            WebBackRow("Decision record", onBack = { showVetoWall = false })
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                KavixVetoWall(state.vetoWall, state.vetoWallUnavailable, onLoadVetoWall)
            }
        }
        showPositions -> return Column(webGround(Modifier.fillMaxSize()).statusBarsPadding()) {
            BackHandler { showPositions = false }
            WebBackRow("Open positions", onBack = { showPositions = false })
            (state.error ?: state.message)?.let { text ->
                ShellNotice(text, null, if (state.error != null) fxBear else fxAccent, onClose = onDismissMessage)
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With no open positions, the account's unavailable reason, if any, replaces the
                // empty message.
                if (state.openPositions.isEmpty()) {
                    Text(state.accountUnavailable ?: "No open positions.", color = fxMuted, fontSize = 14.sp)
                }
                state.openPositions.forEach { position ->
                    InsetGroup {
                        InsetRow(
                            "${position.symbol} ${position.side} · ${position.openQuantity}",
                            position.floatingPnl ?: "—",
                            subtext = "Entry ${position.averageEntryPrice}" + (position.stopLoss?.let { " · SL $it" } ?: ""),
                        )
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Close half is offered only when the size parses: halfOf("0.10") is
                            // "0.05" and halfOf("1") is "0.5".
                            halfOf(position.openQuantity)?.let { half ->
                                SecondaryButton("Close half", { onCloseHalf(position.id, half) }, Modifier.weight(1f))
                            }
                            SecondaryButton("Close", { onClosePosition(position.id) }, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        // This screen comes after the veto wall and positions in the order, so its two buttons
        // open those over it, and their back returns here.
        showAutopilotLog.value -> return Column(webGround(Modifier.fillMaxSize()).statusBarsPadding()) {
            BackHandler { showAutopilotLog.value = false }
            WebBackRow("Autopilot log & controls", onBack = { showAutopilotLog.value = false })
            (state.error ?: state.message)?.let { text ->
                ShellNotice(text, null, if (state.error != null) fxBear else fxAccent, onClose = onDismissMessage)
            }
            Box(Modifier.padding(horizontal = 16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    WebButton("Decision record · rejected trades", false, { showVetoWall = true })
                    WebButton("Open positions · close", false, { showPositions = true })
                }
            }
            AutopilotScreen(
                state, onRefresh = onRefreshAutopilot, onToggle = onSetAutopilot, onRunNow = onRunAutopilotCycle,
                onHalt = onHaltAutopilot, onResume = onResumeAutopilot, modifier = Modifier.weight(1f),
            )
        }
        // Replaying the tour closes the guide and jumps to the first page before the tour starts.
        showGuide.value -> return GuideScreen(
            onReplayTour = { showGuide.value = false; scope.launch { jumpPagerToFirstPage(pager) }; onReplayTour() },
            onBack = { showGuide.value = false },
            onFinishSetup = { showGuide.value = false; setup.onNext() },
            setupPending = state.setupPending,
        )
        // Non-guests see the how-to until they finish it once. Finishing stores that in
        // HowToUsePrefs so later launches skip it. showHowTo can still reopen it.
        showHowTo.value || (!howToDone && !state.isGuest) -> return HowToUseScreen {
            showHowTo.value = false
            howToDone = true
            howToPrefs.markSeen()
        }
    }

    // Everything a page may need is bundled here. The flags go in as MutableState, so pages open
    // overlays by setting them.
    val pageContent = ClientShellPagerContent(
        pager, setupActions, state, openConnect, goTo, onRefresh, onSetLiveTradesVisible, onStartDemo,
        onSetDemoAutopilot, context, onSelectAccountView, liveHelp, onLoadHomeRecord, onSelectSymbol, onSelectFrame,
        onDismissMessage, onScanBrokerAi, onAskAi, onSetChartVisible, onRefreshAutopilot, onLoadPackages, onSetAutopilot,
        signUp, onLoadPortfolio, onLoadPerformance, theme, onThemeChange, onLogout, connectActions, showPlans,
        confirmAutopilotOn, showSupport, showChat, showStop, showPackages, showAlerts, showGuide, showHowTo, showTerms,
        showLiveHelp, showProfile, showSecurity, showVerification, onDisconnectDirect, onSelectMt5Account, showAutopilotLog,
        PlanActionsOnChart(onSelectHorizon, onFindOpportunity, onCheckRisk, onPracticeTrade),
    )

    CompositionLocalProvider(LocalCoachRegistry provides registry) {
        Box(Modifier.fillMaxSize().background(fxBackground)) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                // The bell opens the alerts overlay.
                ShellTopBar(state, onToggleProMode) { showAlerts.value = true }
                // A forced update gets no close button, so the notice cannot be dismissed.
                state.appUpdate?.let { update ->
                    ShellNotice(
                        "Version ${update.versionName} is available",
                        update.notes.ifBlank { "Update for the latest fixes." },
                        fxAccent,
                        action = "Update" to { openInChrome(context, update.url) },
                        onClose = if (update.force) null else onSkipAppUpdate,
                    )
                }
                (state.error ?: state.message)?.let { text ->
                    ShellNotice(text, null, if (state.error != null) fxBear else fxAccent, onClose = onDismissMessage)
                }
                // Each page is composed by the bundled content for its index.
                HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                    with(pageContent) { invoke(page) }
                }
                // A bottom-bar tap animates to its page, as goTo does.
                ShellBottomBar(pager.currentPage) { page -> scope.launch { animatePagerToPage(pager, page) } }
            }

            // Sheets and dialogs drawn over the shell.
            if (showStop.value) {
                // Composed after the shell's own handler, so while the stop sheet shows, Back
                // closes it first.
                BackHandler { showStop.value = false }
                // Open positions count from either the demo flag or a non-empty broker list.
                EmergencyStopSheet(
                    hasOpenPositions = state.hasOpenPosition || !state.brokerPositions.isNullOrEmpty(),
                    onConfirm = { showStop.value = false; onHaltAutopilot() },
                    onDismiss = { showStop.value = false },
                )
            }
            if (showLiveHelp.value) LiveHelpSheet(liveHelp, state.supportUnread) { showLiveHelp.value = false }
            if (showProfile.value) ProfileSheet(state, accountActions) { showProfile.value = false }
            if (showSecurity.value) SecuritySheet(state, accountActions) { showSecurity.value = false }
            if (showVerification.value) VerificationSheet(state, accountActions) { showVerification.value = false }
            // Choosing to subscribe dismisses the prompt and opens the plans overlay.
            if (state.subscribePrompt) {
                SubscribePromptSheet(
                    state.planGate, state.plans,
                    { onDismissSubscribePrompt(); showPlans.value = true },
                    onDismissSubscribePrompt,
                )
            }
            // A new member who has neither an account nor a running demo is asked how to start.
            val newMember = !state.isGuest && !state.linkChecking && state.linkedConnection == null &&
                state.demo?.fresh != false
            // The start-path sheet waits until the how-to is done, and any of its three actions
            // marks it done. newMember means a signed-in member whose link check has finished,
            // with no linked account and a demo that is missing or still fresh.
            if (!startPathDone && howToDone && newMember) {
                StartPathSheet(
                    onConnect = { startPathDone = true; openConnect() },
                    onDemo = { startPathDone = true; onStartDemo() },
                    onDismiss = { startPathDone = true },
                )
            }
            // Autopilot turns on only from the confirm button. Cancel or dismissal just clears the
            // flag.
            if (confirmAutopilotOn.value) {
                AlertDialog(
                    onDismissRequest = { confirmAutopilotOn.value = false },
                    title = { Text("Turn on Autopilot?") },
                    text = {
                        Text(
                            "KAVIX may then open and close trades on your account by itself, only inside your " +
                                "risk package. Pause it or press Emergency stop at any time.",
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = { confirmAutopilotOn.value = false; onSetAutopilot(true) }) { Text("Turn on") }
                    },
                    dismissButton = { TextButton(onClick = { confirmAutopilotOn.value = false }) { Text("Cancel") } },
                )
            }
            // The tour maps a guide tab to its pager page, and a tab with no page gives -1 and is
            // ignored.
            if (state.onboarding == Onboarding.TOUR) {
                CoachTourOverlay(
                    registry = registry,
                    onShowTab = { tab ->
                        val page = primaryClientTabs.indexOfFirst { it.guide == tab }
                        if (page >= 0) scope.launch { animatePagerToPage(pager, page) }
                    },
                    onFinish = onFinishTour,
                )
            }
        }
    }
}

/** Half a position's size in lots, or null when the size is not a number. */
private fun halfOf(quantity: String): String? =
    quantity.toBigDecimalOrNull()?.divide(java.math.BigDecimal(2))?.stripTrailingZeros()?.toPlainString()

/** Brand, the pro-mode switch and the alerts bell. */
@Composable
private fun ShellTopBar(state: ClientState, onToggleProMode: () -> Unit, onOpenAlerts: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The wordmark uses the console's light theme whenever the app is not dark.
        KavixConsoleTheme(light = !fxIsDark) { KavixWordmark(markSize = 24.dp, textSize = 16) }
        Spacer(Modifier.weight(1f))
        // The PRO pill toggles pro mode.
        Text(
            "PRO",
            Modifier.clip(RoundedCornerShape(50)).border(1.dp, fxBorder, RoundedCornerShape(50))
                .clickable(onClick = onToggleProMode).padding(horizontal = 12.dp, vertical = 6.dp),
            color = fxText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
        // The bell is wrapped in the tour's notifications mark.
        Box(Modifier.coachMark(UserGuide.Mark.NOTIFICATIONS)) { CleanHomeAlertsIcon(state, onOpenAlerts) }
    }
}

/** A dismissible line under the top bar: the app-update notice and the status message. */
@Composable
private fun ShellNotice(
    title: String,
    body: String?,
    tone: androidx.compose.ui.graphics.Color,
    action: Pair<String, () -> Unit>? = null,
    onClose: (() -> Unit)?,
) {
    // The border takes the tone at half opacity: callers pass bear for errors and accent for
    // messages and updates.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(14.dp))
            .background(fxSurfaceAlt).border(1.dp, tone.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = fxText, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            body?.let { Text(it, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp) }
        }
        // The action link, when given, is drawn in the tone colour.
        action?.let { (label, run) ->
            Text(label, Modifier.clickable(onClick = run).padding(4.dp), color = tone, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // A null onClose leaves the notice without a ✕, as for a forced update.
        onClose?.let { Text("✕", Modifier.clickable(onClick = it).padding(4.dp), color = fxMuted, fontSize = 14.sp) }
    }
}

/** One item per primary tab; the current page's item is tinted. */
@Composable
private fun ShellBottomBar(current: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().background(fxSurface).border(0.5.dp, fxBorder).padding(vertical = 6.dp)) {
        primaryClientTabs.forEachIndexed { page, tab ->
            val tint = if (page == current) fxAccent else fxMuted
            // Tabs with a guide value are registered as tour targets through coachTab; the others
            // add an empty Modifier.
            Column(
                Modifier.weight(1f).then(tab.guide?.let { Modifier.coachTab(it) } ?: Modifier)
                    .clickable { onSelect(page) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(tab.icon, tab.label, Modifier.size(22.dp), tint = tint)
                Text(tab.label, color = tint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
