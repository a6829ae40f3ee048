/*
 * Chooses between a client app and a simulated terminal from the launching intent, then hosts one
 * Compose tree that shows an intro first and then the chosen app under a persisted theme. In
 * client mode the activity also prepares notification channels, asks once for notification
 * permission, reports whether it is visible through TradeAlerts in onStart and onStop, and sends
 * intents from tapped alerts to the view model, both at first creation and through onNewIntent.
 * KavixClientApp collects the ClientViewModel state and switches on the session phase. It shows a
 * spinner while the session is restored, the login screen when signed out, and the full shell for
 * guests and signed-in users. The shell's callbacks are view model method references, grouped into
 * action bundles.
 */
package com.sellatia.trader

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sellatia.trader.core.SetupWizard
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.ThemePreferenceStore
import com.sellatia.trader.notify.IntroGate
import com.sellatia.trader.notify.TradeAlerts
import com.sellatia.trader.ui.KavixApp
import com.sellatia.trader.ui.KavixTheme
import com.sellatia.trader.ui.client.AccountActions
import com.sellatia.trader.ui.client.ClientShell
import com.sellatia.trader.ui.client.ConnectActions
import com.sellatia.trader.ui.client.KavixIntro
import com.sellatia.trader.ui.client.LoginScreen
import com.sellatia.trader.ui.client.PlanActions
import com.sellatia.trader.ui.client.SetupActions
import com.sellatia.trader.ui.client.SignUpActions
import com.sellatia.trader.ui.client.SupportActions

/**
 * The launcher: the client app, or the simulated terminal when the intent carries `app` = `simulated`.
 * Both wear the theme kept in [ThemePreferenceStore]; the intro plays once per process.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created lazily by viewModels() the first time it is read, which can be inside openAlertsFrom
     * during onCreate, before any UI exists.
     */
    private val client: ClientViewModel by viewModels()
    /**
     * Read from the launching intent only in onCreate; onNewIntent never reads it again, so a
     * later intent cannot switch a running activity between the two apps.
     */
    private var simulated = false
    /**
     * Registered as a field initializer, so it exists before the activity is started, as the
     * result API requires. The grant or denial result is dropped by the empty callback.
     */
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getStringExtra gives null when the extra is missing, so a missing extra or any value
        // other than the exact string selects the client app.
        simulated = intent.getStringExtra("app") == "simulated"
        // Built once per activity creation and captured by the composition lambdas: it is loaded
        // for the first composition and saved on every theme change.
        val themes = ThemePreferenceStore(this)
        // Channels, the permission prompt and alert routing are all skipped for the simulated
        // terminal.
        if (!simulated) {
            TradeAlerts.ensureChannels(this)
            if (TradeAlerts.shouldAskPermission(this)) {
                // The ask is recorded before the dialog is launched, so the record does not depend
                // on the result callback, which does nothing.
                TradeAlerts.markPermissionAsked(this)
                askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // A non-null bundle means the activity is being recreated with the same launching
            // intent, so skipping it here stops a rotation from opening alerts again; later
            // intents arrive through onNewIntent instead.
            if (savedInstanceState == null) openAlertsFrom(intent)
        }
        // The decision uses the flag's value from before it is set on the next line, and a restore
        // passes true as its second argument. Any later creation in the same process then sees the
        // flag as already set.
        val intro = IntroGate.shouldShow(IntroGate.shownThisProcess, savedInstanceState != null)
        IntroGate.shownThisProcess = true
        setContent {
            // remember keeps the value across recompositions but not across recreation; after a
            // rotation it is read from the store again, and it matches the last choice because
            // each change was saved.
            var theme by remember { mutableStateOf(themes.load()) }
            // Starts from the intro decision for this creation; once onDone sets it false, it
            // stays false until the activity is recreated.
            var showIntro by remember { mutableStateOf(intro) }
            // Updating the state first makes KavixTheme recompose at once, and the save then
            // persists the choice for the next load.
            val onThemeChange: (ThemePreference) -> Unit = { theme = it; themes.save(it) }
            // The theme wraps all three branches, so the intro is drawn in the saved theme too.
            KavixTheme(theme) {
                // Branch order matters: while showIntro is true it hides both apps, whatever the
                // mode.
                when {
                    showIntro -> KavixIntro(onDone = { showIntro = false })
                    // The simulated terminal gets the same callback, so theme changes made there
                    // are saved to the same store.
                    simulated -> KavixApp(theme, onThemeChange)
                    else -> KavixClientApp(theme, onThemeChange)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest intent
        // instead of the one that first launched the activity.
        setIntent(intent)
        // In simulated mode, alert intents that reach a running activity are ignored.
        if (!simulated) openAlertsFrom(intent)
    }

    override fun onStart() {
        super.onStart()
        // Together with onStop, this keeps appVisible true only between start and stop, that is,
        // while the activity is visible on screen.
        TradeAlerts.appVisible = true
    }

    override fun onStop() {
        // The flag is cleared before super.onStop, so it is already false while the rest of the
        // stop runs.
        TradeAlerts.appVisible = false
        super.onStop()
    }

    // A tapped trade alert opens the alerts screen.
    private fun openAlertsFrom(intent: Intent?) {
        // The safe call turns a null intent into a null value, which never equals OPEN_ALERTS, so
        // only an exact match opens alerts.
        if (intent?.getStringExtra(TradeAlerts.EXTRA_OPEN) == TradeAlerts.OPEN_ALERTS) client.openAlerts()
    }
}

/**
 * The default viewModel() resolves through the composition's ViewModelStoreOwner with the default
 * key. Under MainActivity's setContent that owner is the activity, so it is the same instance as
 * MainActivity.client, and alert routing in the activity shows up here.
 */
@Composable
fun KavixClientApp(
    theme: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    viewModel: ClientViewModel = viewModel(),
) {
    // Every emission of the state flow recomposes this function with a fresh snapshot. Lambdas
    // that run later still hold the snapshot from their own composition unless they read the flow
    // again.
    val state by viewModel.state.collectAsState()

    when (state.phase) {
        // Restoring exposes no callbacks, so nothing can act on the session until the phase
        // changes.
        SessionPhase.RESTORING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // canContinueAsGuest is read on every composition; when it is false, the screen gets null
        // instead of a reference.
        SessionPhase.SIGNED_OUT -> LoginScreen(
            busy = state.busy,
            error = state.error,
            message = state.message,
            step = state.signInStep,
            codeSentTo = state.codeSentTo,
            onLogin = viewModel::login,
            onRequestCode = viewModel::requestLoginCode,
            onSubmitCode = viewModel::signInWithCode,
            onUsePassword = viewModel::usePasswordInstead,
            onForgotPassword = viewModel::requestPasswordReset,
            onStartDemo = viewModel::startInstantDemo,
            onContinueAsGuest = if (viewModel.canContinueAsGuest) viewModel::continueAsGuest else null,
        )
        // Guests and signed-in users get the same shell with the same callbacks, so anything that
        // differs between the two phases reaches the shell only through state. The activity's
        // theme and onThemeChange are passed through, so theme changes made in the shell are
        // saved.
        SessionPhase.GUEST, SessionPhase.SIGNED_IN -> {
            // Setup onOpen reads viewModel.state.value when it is tapped, not the state captured
            // at composition, so it sees the latest value. With no wizard open it opens one;
            // otherwise it advances to the next step. onJumpToAutopilot opens the wizard straight
            // at SetupWizard.Step.AUTOPILOT. Some callbacks deliberately share a handler. Voice
            // and text support both go to askSupport. onSignOutCompleted and onLogout both call
            // logout. onClearMessage only clears the message.
            ClientShell(
                state = state,
                onFindOpportunity = { viewModel.findOpportunity() },
                onScanBrokerAi = viewModel::scanBrokerAi,
                onCheckRisk = viewModel::checkRisk,
                onPracticeTrade = viewModel::confirmPracticeTrade,
                onClosePosition = viewModel::closePosition,
                onCloseHalf = viewModel::closeHalf,
                onRequestPlan = viewModel::requestPlan,
                onSelectStyle = viewModel::selectStyle,
                onSelectSymbol = viewModel::selectSymbol,
                onSelectFrame = viewModel::selectTimeframe,
                onSelectHorizon = viewModel::selectHorizon,
                onSetObjective = viewModel::setObjectivePct,
                supportActions = SupportActions(
                    onAskTopic = viewModel::askSupport,
                    onAskQuestion = viewModel::askSupport,
                    onClearAnswer = viewModel::clearSupportAnswer,
                    onLoad = viewModel::loadSupport,
                    onOpenThread = viewModel::openSupportThread,
                    onCloseThread = viewModel::closeSupportThread,
                    onOpenTicket = viewModel::openSupportTicket,
                    onReply = viewModel::replyToSupportTicket,
                    onResolve = viewModel::resolveSupportTicket,
                ),
                onNewVoiceDesk = viewModel::newVoiceDesk,
                connectActions = ConnectActions(
                    onOpen = viewModel::openConnectFlow,
                    onClose = viewModel::closeConnectFlow,
                    onChooseType = viewModel::connectChooseType,
                    onChooseBroker = viewModel::connectChooseBroker,
                    onChooseServer = viewModel::connectChooseServer,
                    onBackTo = viewModel::connectBackTo,
                    onBegin = viewModel::connectBegin,
                    onVerify = viewModel::connectVerifyNow,
                    onActivate = viewModel::connectActivateNow,
                    onPickDirectory = viewModel::connectPickDirectory,
                    onAdopt = viewModel::connectAdoptServer,
                    onUseSaved = viewModel::connectUseSaved,
                    onOpenMeta = viewModel::connectOpenMeta,
                    onMetaConnect = viewModel::connectMetaBegin,
                    onSearchServers = viewModel::connectSearchServers,
                    onMetaAcceptAutopilot = viewModel::metaAcceptAutopilot,
                    onMetaToRisk = viewModel::metaToRisk,
                    onMetaSelectRisk = viewModel::metaSelectRisk,
                    onMetaSaveRisk = viewModel::metaSaveRisk,
                    onMetaFinish = viewModel::metaFinishOnboarding,
                    onStartAutopilot = viewModel::connectStartAutopilot,
                    onCheckActivation = viewModel::checkActivationNow,
                ),
                onLoadNotifications = viewModel::loadNotifications,
                onMarkNotificationRead = viewModel::markNotificationRead,
                onMarkAllNotificationsRead = viewModel::markAllNotificationsRead,
                onRefreshAutopilot = viewModel::loadAutopilot,
                onLoadPortfolio = viewModel::loadPortfolioRecords,
                onLoadHomeRecord = viewModel::loadHomeRecord,
                onLoadPerformance = viewModel::loadPerformance,
                onSelectAccountView = viewModel::selectAccountView,
                onSelectMt5Account = viewModel::selectMt5Account,
                onAskAi = viewModel::askAi,
                onSetAiLanguage = viewModel::setAiLanguage,
                onSetSupportMode = viewModel::setSupportMode,
                onNaturalVoice = viewModel::naturalVoice,
                onSetSupportChatOpen = viewModel::setSupportChatOpen,
                onLoadPackages = viewModel::loadPackages,
                onLoadRiskChoice = viewModel::loadRiskChoice,
                onSaveRisk = viewModel::saveRiskReward,
                accountActions = AccountActions(
                    onLoadSecurity = viewModel::loadSecurity,
                    onRevokeSession = viewModel::revokeSession,
                    onChangePassword = viewModel::changePassword,
                    onLoadProfile = viewModel::loadProfile,
                    onSaveProfile = viewModel::saveProfile,
                    onResendVerification = viewModel::resendVerification,
                    onLoadKyc = viewModel::loadKyc,
                    onSaveKyc = viewModel::saveKyc,
                    onUploadKyc = viewModel::uploadKyc,
                    onDeleteKycDocument = viewModel::deleteKycDocument,
                    onSubmitKyc = viewModel::submitKyc,
                    onClearNotice = viewModel::clearAccountNotice,
                ),
                onLoadVetoWall = viewModel::loadVetoWall,
                onSetAutopilot = viewModel::setAutopilot,
                onRunAutopilotCycle = viewModel::runAutopilotNow,
                onHaltAutopilot = { viewModel.haltAutopilot() },
                onDisconnectDirect = { viewModel.disconnectDirect(it) },
                onSkipAppUpdate = { viewModel.dismissAppUpdate() },
                onAlertsOpened = viewModel::alertsOpened,
                onResumeAutopilot = viewModel::resumeAutopilot,
                onEvaluateManualOrder = viewModel::evaluateManualOrder,
                onConfirmManualOrder = viewModel::confirmManualOrder,
                onClearTicket = viewModel::clearTicket,
                onRefresh = viewModel::refresh,
                theme = theme,
                onThemeChange = onThemeChange,
                onToggleProMode = viewModel::toggleProMode,
                onLogout = viewModel::logout,
                onDismissMessage = viewModel::dismissMessage,
                onClearMessage = viewModel::clearMessage,
                onSetLiveTradesVisible = viewModel::setLiveTradesVisible,
                onSetChartVisible = viewModel::setChartVisible,
                onStartDemo = viewModel::startDemo,
                onSetDemoAutopilot = viewModel::setDemoAutopilot,
                planActions = PlanActions(
                    onLoad = viewModel::loadPlans,
                    onRequest = viewModel::requestPlanWithNote,
                    onStartTrial = viewModel::startTrial,
                    onClearAction = viewModel::clearPlanAction,
                    onFinish = viewModel::finishPlanStep,
                    onSignOut = viewModel::logout,
                    onPayOpen = viewModel::payOpen,
                    onPayClose = viewModel::payClose,
                    onPayUsdt = viewModel::payStartUsdt,
                    onPayHash = viewModel::paySubmitHash,
                    onPayRequest = viewModel::payRequest,
                ),
                onDismissSubscribePrompt = viewModel::dismissSubscribePrompt,
                onReplayTour = viewModel::replayTour,
                onFinishTour = viewModel::finishTour,
                signUp = SignUpActions(
                    onOpen = viewModel::openSignUp,
                    onDismiss = viewModel::dismissSignUp,
                    onRequestCode = viewModel::signUpRequestCode,
                    onVerify = viewModel::signUpVerify,
                    onResend = viewModel::signUpResendCode,
                    onEditDetails = viewModel::signUpEditDetails,
                    onLogin = viewModel::goToLogin,
                ),
                setup = SetupActions(
                    onNext = { if (viewModel.state.value.setup == null) viewModel.setupOpen() else viewModel.setupNext() },
                    onBack = viewModel::setupBack,
                    onSkip = viewModel::setupSkip,
                    onClose = viewModel::setupClose,
                    onFinish = viewModel::setupFinish,
                    onFinishWithTour = viewModel::setupFinishWithTour,
                    onSelectPlan = viewModel::setupSelectPlan,
                    onEditRisk = viewModel::setupEditRisk,
                    onSelectRisk = viewModel::setupSelectRisk,
                    onSaveRisk = viewModel::setupSaveRisk,
                    onEnableAutopilot = viewModel::setupEnableAutopilot,
                    onClearError = viewModel::setupClearError,
                    onOpenAutopilot = { viewModel.setupOpen(SetupWizard.Step.AUTOPILOT) },
                    onCheckActivation = viewModel::checkActivationNow,
                ),
            )
        }
    }
}
