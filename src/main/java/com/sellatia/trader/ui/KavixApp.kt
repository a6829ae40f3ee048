/*
 * Picks and draws the trader client's current screen from two view models' state flows plus a few
 * saved UI flags. The app stage from TraderViewModel comes first: onboarding, package choice and
 * the confirmation sheet each take over the whole screen and return early. Once past those, the
 * objective sheet and then the account hub can cover everything else, and only when both flags are
 * off is the scaffold with top bar, bottom navigation and tab content built. Tab screens get state
 * from both view models and send user actions back to whichever one owns them.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.sellatia.trader.AppStage
import com.sellatia.trader.PhaseAViewModel
import com.sellatia.trader.TraderViewModel
import com.sellatia.trader.brand.Branding
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.ui.mt5.Mt5QuotesBoard
import com.sellatia.trader.ui.phasea.AccountHubScreen
import com.sellatia.trader.ui.phasea.MobileAiScreen
import com.sellatia.trader.ui.phasea.MobileHomeScreen
import com.sellatia.trader.ui.phasea.MobilePortfolioScreen

/**
 * The whole client: a trading terminal with a bottom nav. Five tabs — Home,
 * Markets, Trade, AI, Portfolio. The only local UI state here is navigation
 * (which tab) and modal visibility.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KavixApp(
    themePreference: ThemePreference = ThemePreference.DARK,
    onThemeChange: (ThemePreference) -> Unit = {},
    viewModel: TraderViewModel = viewModel(),
    phaseAViewModel: PhaseAViewModel = viewModel(),
) {
    // Collecting both flows makes this composable recompose whenever either view model emits, so
    // every branch below always sees current state.
    val state by viewModel.state.collectAsState()
    val phaseAState by phaseAViewModel.state.collectAsState()
    // Navigation survives rotation / process death.
    var rawTab by rememberSaveable { mutableStateOf(Tab.HOME.name) }
    // The saved value is a plain String, so an unknown name makes valueOf throw; runCatching turns
    // that into HOME instead of crashing, e.g. a stale or mistyped name from onTab lands on the
    // Home tab.
    val tab = runCatching { Tab.valueOf(rawTab) }.getOrDefault(Tab.HOME)
    var showObjective by rememberSaveable { mutableStateOf(false) }
    var showAccountHub by rememberSaveable { mutableStateOf(false) }
    // Plain remember, not rememberSaveable: a snackbar that is showing is not restored after
    // rotation, but the toast still in state will start a fresh one.
    val snackbar = remember { SnackbarHostState() }

    // Keying the effect on the toast value restarts it for each new message; if a new toast
    // arrives mid-display, the old coroutine is cancelled before consumeToast runs, so only the
    // newest message gets consumed.
    val toast = state.toast
    LaunchedEffect(toast) {
        state.toast?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, so consumeToast
            // runs only after the user has had the message on screen.
            snackbar.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // Each gated stage returns before the overlays and scaffold below, so none of the terminal UI
    // is composed until the stage reaches RUNNING, or CONFIRMING with no pending config.
    when (state.stage) {
        AppStage.ONBOARDING -> {
            OnboardingScreen(onContinue = { viewModel.completeOnboarding() })
            return
        }
        AppStage.CHOOSING_PACKAGE -> {
            PackagesScreen(
                allocatedCapitalInr = state.config.allocatedCapitalInr,
                activePackage = state.config.pkg,
                onStartDemo = viewModel::choosePackage,
            )
            return
        }
        AppStage.CONFIRMING -> {
            // Only a non-null pending config shows the activation sheet; if pending is null this
            // branch ends without returning and the normal terminal is shown.
            state.pending?.let { pending ->
                ActivationSheet(
                    config = pending,
                    onRiskChange = viewModel::setPendingRisk,
                    onDailyBudgetChange = viewModel::setPendingDailyBudget,
                    onMaxTradesChange = viewModel::setPendingMaxTrades,
                    onMaxOpenChange = viewModel::setPendingMaxOpen,
                    onBehaviourChange = viewModel::setPendingBehaviour,
                    onCancel = viewModel::cancelActivation,
                    onConfirm = viewModel::confirmActivation,
                )
                return
            }
            // No pending config: fall through to the running app below.
        }
        AppStage.RUNNING -> Unit // fall through to the main terminal below
    }

    // Checked before the account hub, so if both flags are true the objective sheet wins; both
    // flags are saveable, so an open sheet reappears after rotation.
    if (showObjective) {
        ObjectiveSheet(
            config = state.config,
            objective = state.objective,
            onDaily = viewModel::setDailyObjective,
            onWeekly = viewModel::setWeeklyObjective,
            onMonthly = viewModel::setMonthlyObjective,
            onProtect = viewModel::setProtectAfterObjective,
            onDone = { showObjective = false },
        )
        return
    }

    if (showAccountHub) {
        AccountHubScreen(
            state = state,
            phaseA = phaseAState,
            theme = themePreference,
            onThemeChange = onThemeChange,
            onBack = { showAccountHub = false },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { KavixAppTitle() },
                actions = { TopBarActions(state = state, onOpenAccountHub = { showAccountHub = true }) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = fxBackground,
                ),
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = fxSurface,
                tonalElevation = 0.dp,
                // No extra window insets on the bar.
                windowInsets = WindowInsets(0, 0, 0, 0),
            ) {
                KavixAppNavItems(currentTab = tab, onSelect = { rawTab = it.name })
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = fxBackground,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            when (tab) {
                Tab.HOME -> MobileHomeScreen(
                    state = state,
                    phaseA = phaseAState,
                    onTab = { rawTab = it },
                    onPrimary = phaseAViewModel::refresh,
                    onKill = { viewModel.setAutoTrade(false); viewModel.closeAll() },
                    onAutoTrade = viewModel::setAutoTrade,
                )
                // Markets relies only on PhaseAViewModel state; selecting a row updates
                // selectedSymbol there, which the AI tab also reads.
                Tab.MARKETS -> Mt5QuotesBoard(
                    rows = phaseAState.markets,
                    selected = phaseAState.selectedSymbol,
                    onSelect = phaseAViewModel::selectSymbol,
                )
                // From this screen, onEditObjectives only flips the local flag, which opens the
                // objective sheet over everything on the next composition.
                Tab.TRADE -> TerminalScreen(
                    state = state,
                    onOrder = viewModel::takeSignal,
                    onClose = viewModel::closePosition,
                    onCancel = viewModel::closeAll,
                    onEditObjectives = { showObjective = true },
                    planFor = viewModel::planFor,
                    onChangePackage = viewModel::openPackagePicker,
                )
                // The AI tab mixes both view models: questions go to TraderViewModel, while
                // refresh and symbol selection go to PhaseAViewModel.
                Tab.AI -> MobileAiScreen(state = state, phaseA = phaseAState, onAction = phaseAViewModel::refresh, onAsk = viewModel::ask, onSelect = phaseAViewModel::selectSymbol)
                Tab.PORTFOLIO -> MobilePortfolioScreen(state = state, onAction = viewModel::closePosition)
            }
        }
    }
}

/** Top bar title: the product name over the simulated-mode label. */
@Composable
fun KavixAppTitle() {
    Column {
        Text(Branding.PRODUCT_NAME, color = fxText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // The mode label is fetched through a function call on each recomposition rather than read
        // from a constant like the product name.
        Text(Branding.getModeLabel(), color = fxAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Small-print disclaimer: the simulated-account note, the brand footnote and
 * the optional regulatory line.
 */
@Composable
fun SimulationFootnote(modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            "Simulated account · no real funds.",
            color = fxFaint, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        )
        Text(
            Branding.footnote,
            color = fxFaint, fontSize = 12.5.sp, lineHeight = 18.sp,
        )
        // Shown only when the brand defines a regulatory line.
        Branding.REGULATORY_LINE?.let { line ->
            Text(line, color = fxFaint, fontSize = 13.sp, lineHeight = 16.sp)
        }
    }
}
