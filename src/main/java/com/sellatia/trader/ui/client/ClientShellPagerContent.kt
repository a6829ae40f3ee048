/*
 * Turns a pager page index into one of the client shell's tab screens, giving each screen the
 * shared ClientState and a set of callbacks. A single composable entry point looks up the tab for
 * the page, draws it inside a Box that fades and shrinks with swipe distance, and branches on the
 * tab. Most callbacks either navigate through goTo, call an injected action, or set one of the
 * caller's MutableState flags to true. Autopilot actions choose between direct opening, a
 * confirmation flag and a fallback, based on the plan gate and the linked connection.
 */
package com.sellatia.trader.ui.client

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.isDirect
import kotlin.math.abs

/**
 * Holds no state of its own: every field is a callback or a MutableState owned by the caller. In
 * this class the Boolean flags are only ever set to true, and showTerms is only set to a string
 * key.
 */
class ClientShellPagerContent(
    private val pager: PagerState,
    private val setup: SetupActions,
    private val state: ClientState,
    private val openConnect: () -> Unit,
    private val goTo: (ClientTab) -> Unit,
    private val onRefresh: () -> Unit,
    private val onLiveTradesVisible: (Boolean) -> Unit,
    private val onStartDemo: () -> Unit,
    private val onDemoAutopilot: (Boolean) -> Unit,
    private val shellContext: Context,
    private val onSelectAccountView: (AccountView) -> Unit,
    private val liveHelp: LiveHelpActions,
    private val onLoadHomeRecord: () -> Unit,
    private val onSelectSymbol: (String) -> Unit,
    private val onSelectTimeframe: (String) -> Unit,
    private val onDismissMessage: () -> Unit,
    private val onBrokerAiScan: () -> Unit,
    private val onAskAi: (String) -> Unit,
    private val onChartVisible: (Boolean) -> Unit,
    private val onLoadAutopilot: () -> Unit,
    private val onLoadPackages: () -> Unit,
    private val onToggleAutopilot: (Boolean) -> Unit,
    private val signUp: SignUpActions,
    private val onLoadPortfolioRecords: () -> Unit,
    private val onSelectPerformancePeriod: (Int) -> Unit,
    private val theme: ThemePreference,
    private val onThemeChange: (ThemePreference) -> Unit,
    private val onLogout: () -> Unit,
    private val connect: ConnectActions,
    private val showPlans: MutableState<Boolean>,
    private val confirmAutopilotOn: MutableState<Boolean>,
    private val showSupport: MutableState<Boolean>,
    private val showChat: MutableState<Boolean>,
    private val showStop: MutableState<Boolean>,
    private val showPackages: MutableState<Boolean>,
    private val showAlerts: MutableState<Boolean>,
    private val showGuide: MutableState<Boolean>,
    private val showHowTo: MutableState<Boolean>,
    private val showTerms: MutableState<String?>,
    private val showLiveHelp: MutableState<Boolean>,
    private val showProfile: MutableState<Boolean>,
    private val showSecurity: MutableState<Boolean>,
    private val showVerification: MutableState<Boolean>,
    private val onDisconnectDirect: (String) -> Unit,
    private val onSelectMt5Account: (String) -> Unit,
    private val showAutopilotLog: MutableState<Boolean>,
    private val planOnChart: PlanActionsOnChart,
) {
    // Declared as an operator extension on PagerScope, so an instance can be called like a
    // function with a page index from inside a pager's page content.
    @Composable
    operator fun PagerScope.invoke(page: Int) {
            // Reading the pager position inside the graphicsLayer block keeps this effect updating
            // during a swipe without recomposing the tab content below it.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Fade and shrink pages as they move away from the current one.
                        val pageOffset = abs((pager.currentPage - page) + pager.currentPageOffsetFraction).coerceIn(0f, 1f)
                        // pageOffset is clamped to 0..1, so alpha runs from 1 down to 0.65. For
                        // example, with currentPage 2, a fraction of 0.3 and page 3, the offset is
                        // |(2 - 3) + 0.3| = 0.7, which gives alpha 1 - 0.245 = 0.755.
                        alpha = 1f - (0.35f * pageOffset)
                        // Scale runs from 1 down to 0.95. The 0.7 offset in the example above
                        // gives 0.965.
                        scaleX = 1f - (0.05f * pageOffset)
                        // Uses the same factor as scaleX, so pages shrink evenly without
                        // distortion.
                        scaleY = 1f - (0.05f * pageOffset)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // The page index must be within primaryClientTabs, or this lookup throws. Only
                // five tabs have screens here; any other tab in that list renders an empty Box
                // through the else branch.
                when (primaryClientTabs[page]) {
                    // The HOME tab handles autopilot enabling with a three-way decision. A missing
                    // linkedConnection makes the isDirect check false, because the safe call
                    // yields null and null is not equal to true.
                    ClientTab.HOME -> WebHome(
                        state = state,
                        onConnect = openConnect,
                        onOpenCopilot = { goTo(ClientTab.AI) },
                        onOpenAutopilot = { goTo(ClientTab.AUTOPILOT) },
                        onRefreshState = onRefresh,
                        onStartSetup = { setup.onNext() },
                        onOpenPlans = { showPlans.value = true },
                        onOpenPortfolio = { goTo(ClientTab.PORTFOLIO) },
                        onOpenMarketTrade = { goTo(ClientTab.MARKETS) },
                        onEnableAutopilot = {
                            val canAutoOpen =
                                state.planGate.canTrade &&
                                    (state.linkedConnection?.let(::isDirect) == true)
                            if (canAutoOpen) {
                                // This branch runs only when the plan allows trading and the
                                // linked connection passes isDirect, so setup opens autopilot
                                // without a confirmation step.
                                setup.onOpenAutopilot()
                            } else {
                                // Reached when the connection is missing or not direct. Trading
                                // permission alone decides between asking for confirmation and
                                // redirecting to the tab.
                                if (state.planGate.canTrade) {
                                    // The plan can trade but has no direct link, so the caller's
                                    // confirmation flag is raised instead of opening autopilot.
                                    confirmAutopilotOn.value = true
                                } else {
                                    // The plan gate forbids trading, so the user is sent to the
                                    // AUTOPILOT tab and nothing is enabled.
                                    goTo(ClientTab.AUTOPILOT)
                                }
                            }
                        },
                        onCheckActivation = setup.onCheckActivation,
                        onOpenSupport = { showSupport.value = true },
                        onLiveTradesVisible = onLiveTradesVisible,
                        onStartDemo = onStartDemo,
                        onDemoAutopilot = onDemoAutopilot,
                        onOpenWebTerminal = {
                            openInChrome(shellContext, "https://terminal.trader-web.example")
                        },
                        onOpenDemoPortfolio = {
                            onSelectAccountView(AccountView.DEMO)
                            goTo(ClientTab.PORTFOLIO)
                        },
                        liveHelp = liveHelp,
                        onLoadHomeRecord = onLoadHomeRecord,
                    )
                    // The MARKETS tab dismisses any current message before the broker scan starts.
                    // Opening chat always shows it, and it forwards a prompt to onAskAi only when
                    // the screen supplies a non-null one.
                    ClientTab.MARKETS -> WebTrading(
                        state = state,
                        onSelectSymbol = onSelectSymbol,
                        onSelectTimeframe = onSelectTimeframe,
                        onBrokerScan = {
                            onDismissMessage()
                            onBrokerAiScan()
                        },
                        onOpenChat = {
                            showChat.value = true
                            if (it != null) onAskAi(it)
                        },
                        onRefreshState = onRefresh,
                        onConnect = openConnect,
                        onLiveTradesVisible = onLiveTradesVisible,
                        onChartVisible = onChartVisible,
                        plan = planOnChart,
                    )
                    // Loading here always refreshes autopilot data. Packages are fetched only
                    // once, while riskPacks is still null, and never for guests.
                    ClientTab.AUTOPILOT -> CleanAutopilot(
                        state = state,
                        onLoadPackages = {
                            onLoadAutopilot()
                            if (state.riskPacks == null && !state.isGuest) onLoadPackages()
                        },
                        onToggleAutopilot = {
                            val canAutoOpen =
                                it &&
                                    state.planGate.canTrade &&
                                    (state.linkedConnection?.let(::isDirect) == true)
                            if (canAutoOpen) {
                                // Switching on with trading allowed and a direct connection hands
                                // off to setup instead of toggling in place.
                                setup.onOpenAutopilot()
                            } else if (it && state.planGate.canTrade) {
                                // Switching on with trading allowed but no direct connection asks
                                // for confirmation first.
                                confirmAutopilotOn.value = true
                            } else {
                                // Handles every other case. Switching off always lands here, for
                                // example it = false gives onToggleAutopilot(false). Switching on
                                // while the plan gate forbids trading also passes through
                                // unchanged as onToggleAutopilot(true).
                                onToggleAutopilot(it)
                            }
                        },
                        onStopTrading = { showStop.value = true },
                        onOpenSettings = openConnect,
                        onOpenCopilot = { goTo(ClientTab.AI) },
                        onRefreshState = onRefresh,
                        onOpenPortfolio = { goTo(ClientTab.PORTFOLIO) },
                        onOpenPackages = {
                            if (state.isGuest) signUp.onOpen() else showPackages.value = true
                        },
                        onCheckActivation = setup.onCheckActivation,
                        onOpenSupport = { showSupport.value = true },
                        onStartDemoAutopilot = onStartDemo,
                        onDemoAutopilot = onDemoAutopilot,
                        onOpenWebTerminal = { openInChrome(shellContext, "https://terminal.trader-web.example") },
                        onLiveTradesVisible = onLiveTradesVisible,
                        onOpenDemoPortfolio = {
                            onSelectAccountView(AccountView.DEMO)
                            goTo(ClientTab.PORTFOLIO)
                        },
                        onOpenDetails = { showAutopilotLog.value = true },
                    )
                    // The PORTFOLIO tab passes the injected callbacks straight through with no
                    // extra logic.
                    ClientTab.PORTFOLIO -> WebPerformance(
                        state = state,
                        onLoadRecords = onLoadPortfolioRecords,
                        onRefreshState = onRefresh,
                        onSelectPeriod = onSelectPerformancePeriod,
                        onSelectAccountView = onSelectAccountView,
                    )
                    // On the PROFILE tab, guests who open personal info, security, verification or
                    // plan enabling get the sign-up flow instead of the matching flag. Legal opens
                    // by writing the key "terms" into a nullable string state rather than a
                    // Boolean flag.
                    ClientTab.PROFILE -> CleanAccount(
                        state = state,
                        theme = theme,
                        onThemeChange = onThemeChange,
                        onConnect = openConnect,
                        onOpenPortfolio = { goTo(ClientTab.PORTFOLIO) },
                        onOpenAlerts = { showAlerts.value = true },
                        onOpenSupport = { showSupport.value = true },
                        onOpenCopilot = { goTo(ClientTab.AI) },
                        onLogout = onLogout,
                        onRefreshState = onRefresh,
                        onRegisterBroker = {
                            connect.onOpen()
                        },
                        onEnablePlan = {
                            if (state.isGuest) signUp.onOpen() else showPackages.value = true
                        },
                        onOpenPlans = { showPlans.value = true },
                        onOpenGuide = { showGuide.value = true },
                        onOpenHowTo = { showHowTo.value = true },
                        onOpenLegal = { showTerms.value = "terms" },
                        onOpenChat = { showChat.value = true },
                        onOpenLiveHelp = { showLiveHelp.value = true },
                        onOpenWebTerminal = { openInChrome(shellContext, "https://terminal.trader-web.example") },
                        onOpenPersonalInfo = {
                            if (state.isGuest) signUp.onOpen() else showProfile.value = true
                        },
                        onOpenSecurity = {
                            if (state.isGuest) signUp.onOpen() else showSecurity.value = true
                        },
                        onOpenVerification = {
                            if (state.isGuest) signUp.onOpen() else showVerification.value = true
                        },
                        onDisconnect = onDisconnectDirect,
                        onSelectMt5Account = onSelectMt5Account,
                    )
                    else -> {}
                }
            }
        }
}
