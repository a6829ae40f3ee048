package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sellatia.trader.ClientState
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.SetupState
import com.sellatia.trader.core.SetupWizard
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.AuthUser
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.AutopilotSnapshot
import com.sellatia.trader.data.ConsentTerms
import com.sellatia.trader.data.CurrentSubscription
import com.sellatia.trader.data.MetaApiConnectionRow
import com.sellatia.trader.data.MetaApiFigures
import com.sellatia.trader.data.MetaApiStatus
import com.sellatia.trader.data.MetaOnboardingStep
import com.sellatia.trader.data.PackOutlook
import com.sellatia.trader.data.PackScenario
import com.sellatia.trader.data.PaymentState
import com.sellatia.trader.data.RealActivation
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.RiskPacks
import com.sellatia.trader.data.SubscriptionPlan
import com.sellatia.trader.data.TradingStyle
import com.sellatia.trader.data.UsdtConfig
import com.sellatia.trader.data.UsdtIntent
import com.sellatia.trader.data.UsdtNetworkOption
import java.time.Instant

/** Заглушка адреса кошелька для превью, не настоящий кошелёк. */
private const val SAMPLE_WALLET = "T-PREVIEW-SAMPLE-NOT-A-WALLET-0001"

/**
 * Offline preview: builds sample ClientState/SetupState purely from local
 * constants so each flow screen can be rendered by name.
 */
object SetupFlowPreviews {

    /**
     * Every name here must match a branch of Render; a name with no branch falls to the else case
     * and draws nothing.
     */
    val screens = setOf(
        "connect-connecting", "connect-success",
        "setup-waiting", "setup-ready", "setup-risk", "tab-autopilot-waiting",
        "risk-picker", "pay-usdt", "pay-request", "pay-sent", "pay-paid",
        "meta-waiting",
    )

    /** The plan shown on the plans screen and in the payment sheet. */
    private val plan = SubscriptionPlan(
        code = "GOLD_INTRADAY", name = "KAVIX Gold Intraday",
        tagline = "XAUUSD intraday inside fixed risk rules",
        monthlyPrice = "99", currency = "USD",
        badge = "MOST POPULAR", audience = "INTRADAY", suggestedRiskStyle = "AI_GUARD",
        features = listOf("Gold intraday signals", "Autopilot inside your limits"),
    )

    /**
     * Evaluated once, when the object is first used, so every activation wait starts 40 seconds in
     * the past and its elapsed time keeps growing for the life of the process.
     */
    private val lastCheckedAt = System.currentTimeMillis() - 40_000L

    private val packs = RiskPacks(
        symbol = "XAUUSD", price = "4394.40", stopPips = 120,
        equity = "10240.60", currency = "USD",
        selected = "AI_GUARD",
        packs = listOf(
            pack("AI_SAFE", "Careful", "0.5", "51.20", "2", "204.81", "512.03"),
            pack("AI_GUARD", "Balanced", "1", "102.41", "3", "307.22", "614.44"),
            pack("AI_ACTIVE", "Active", "2", "204.81", "5", "512.03", "1024.06"),
        ),
        disclosure = "Trading involves risk. A package limits it; it cannot remove it.",
    )

    /**
     * Arguments are positional, so their order must follow the RiskPack constructor. The riskMoney
     * value fills two slots and its double fills a third. "51.20" doubles to "102.4" because
     * Double.toString drops trailing zeros, and a value that does not parse as a number throws
     * NumberFormatException.
     */
    private fun pack(code: String, name: String, riskPct: String, riskMoney: String, maxDailyLossPct: String, maxDailyLoss: String, maxWeeklyLoss: String) =
        RiskPack(
            code, name, "Sample package for the preview",
            "Intraday", "2–4 trades a day", "hours",
            riskPct, maxDailyLossPct, 4, 2, "0.7", "2",
            riskMoney, maxDailyLoss, maxWeeklyLoss, "0.10", "88.00",
            riskMoney, (riskMoney.toDouble() * 2).toString(), false, emptyList(),
            PackOutlook(
                tradesPerMonth = 40, tradesAssumption = "sample", breakEvenWinRatePct = "33.3",
                scenarios = listOf(
                    PackScenario(40, "-120.00", "-1.2", "LOSS", false),
                    PackScenario(55, "410.00", "4.0", "GAIN", false),
                ),
                disclaimer = "Scenarios, not promises.",
            ),
        )

    private val styles = listOf(
        TradingStyle("AI_GUARD", "Balanced", "", "", "", "", "1", "3", "6", "12", 2, 4, "2", "0.7"),
    )

    private val terms = ConsentTerms(
        version = "2026-09",
        text = "KAVIX may open and close trades on your connected MT5 account only inside the risk limits you set. Every trade carries a stop loss. You can pause Autopilot or press Emergency stop at any time. Results are not guaranteed.",
        notice = "Sample terms text for the preview.",
    )

    private val active = CurrentSubscription("GOLD_INTRADAY", "KAVIX Gold Intraday", "ACTIVE", false, "", maxRiskPerTradePct = 1.0)

    /** Sample REAL connection row; PENDING_KAVIX by default. */
    private fun realRow(activation: RealActivation? = RealActivation.PENDING_KAVIX) = MetaApiConnectionRow(
        "c-real", "CONNECTED", "Exness · Exness-MT5Real8", "REAL", "USD",
        "10240.60", "t1", true, "DISABLED", true, activation == RealActivation.PENDING_KAVIX,
        "Exness", "Exness-MT5Real8", "***0300", 500, "10318.10", null, null, 6, false,
        realActivation = activation?.name,
    )

    /**
     * The one ready flag sets both the connection row and the activation wait, so the two always
     * show the same activation state.
     */
    private fun waitingState(ready: Boolean = false) = ClientState(
        phase = SessionPhase.SIGNED_IN, subscription = active,
        brokerConnectionsLoaded = true,
        directConnections = listOf(realRow(if (ready) RealActivation.ACTIVE else RealActivation.PENDING_KAVIX)),
        directConnectionsLoaded = true,
        activation = ActivationWait("c-real",
            if (ready) RealActivation.ACTIVE else RealActivation.PENDING_KAVIX, lastCheckedAt = lastCheckedAt),
    )

    private fun usdtConfig() = UsdtConfig(
        enabled = true,
        autoVerify = true,
        networks = listOf(
            UsdtNetworkOption("TRC20", "Tron (TRC20)", SAMPLE_WALLET, "Network fee is paid in TRX by the sender."),
            UsdtNetworkOption("BEP20", "BNB Smart Chain (BEP20)", SAMPLE_WALLET, "Network fee is paid in BNB by the sender."),
        ),
        intentMinutes = 30,
        notice = "Send USDT only on the network you choose, and the exact amount shown. KAVIX is technology, not a brokerage.",
    )

    /**
     * Expiry is taken from the current time on each call: 1477 seconds is about 24.6 minutes left
     * of the 30-minute window. A recomposition that calls this again moves the deadline forward.
     */
    private fun intent(status: String) = UsdtIntent(
        id = "i-preview", planCode = "GOLD_INTRADAY", network = "TRC20", chain = "Tron (TRC20)",
        address = SAMPLE_WALLET,
        amountUsdt = "99.37", listPriceUsd = "99.00", creditUsd = "0.00",
        status = status, txHash = null,
        expiresAt = Instant.now().plusSeconds(1477).toString(), confirmedAt = null,
    )

    /**
     * The nine no-op lambdas are positional and must follow the ConnectActions parameter order.
     * The three-argument one has to sit in the seventh slot.
     */
    private fun connectActions() = ConnectActions(
        {}, {}, {}, {}, {}, {}, { _, _, _ -> }, {}, {},
    )

    @Composable
    fun Render(screen: String, shell: @Composable (ClientState, ClientTab) -> Unit) {
        when (screen) {
            // ── Setup wizard at the AUTOPILOT step ──
            "setup-waiting", "setup-ready" -> {
                // Only "setup-ready" gives an ACTIVE activation; "setup-waiting" stays at
                // PENDING_KAVIX.
                val st = waitingState(screen == "setup-ready")
                SetupWizardScreen(
                    state = st,
                    setup = SetupState(
                        step = SetupWizard.Step.AUTOPILOT,
                        terms = terms, connectionId = "c-real",
                    ),
                    setupActions = SetupActions(),
                    planActions = PlanActions(),
                    connect = connectActions(),
                )
            }
            // ── Setup wizard at the RISK step ──
            "setup-risk" -> {
                // The risk step is shown with no activation wait, even though the row underneath
                // is still PENDING_KAVIX.
                val st = waitingState().copy(activation = null)
                SetupWizardScreen(
                    state = st,
                    setup = SetupState(
                        step = SetupWizard.Step.RISK, riskSaved = true, riskAccountId = "t1",
                        riskBalance = "10240.60", riskCurrency = "USD", connectionId = "c-real",
                    ),
                    setupActions = SetupActions(),
                    planActions = PlanActions(),
                    connect = connectActions(),
                )
            }
            // ── Autopilot tab while the real activation is pending ──
            "tab-autopilot-waiting" -> {
                val st = waitingState()
                // The shell gets a state that already holds user, styles, packs and an autopilot
                // snapshot, and it is told to open the AUTOPILOT tab.
                shell(st.copy(
                    user = AuthUser("u-preview", "client@example.com", "ACTIVE", true),
                    styles = styles, riskPacks = packs,
                    autopilot = AutopilotSnapshot(
                        agent = AutopilotAgent("DISABLED", "15m",
                            listOf("XAUUSD", "EURUSD", "GBPUSD"), 2, null, false, null, null, null),
                        freeSlots = 2, openPositions = 0, packageCode = "AI_GUARD",
                        minConfidence = "70", objectiveLabel = "No objective set",
                    ),
                ), ClientTab.AUTOPILOT)
            }
            // ── Risk package picker ──
            "risk-picker" -> {
                // A minimal state that carries only the session, the subscription and the packs
                // the picker reads.
                val st = ClientState(phase = SessionPhase.SIGNED_IN, subscription = active,
                    riskPacks = packs)
                WebPackages(st, {}, {}, {}, {}, {})
            }
            // ── Plans screen with the payment sheet on top ──
            "pay-request", "pay-sent", "pay-paid", "pay-usdt" -> {
                // "pay-request" uses the bare payment state, with no intent and no sent message.
                // "pay-usdt" and "pay-paid" differ only in the intent status.
                val payment = when (screen) {
                    "pay-usdt" -> PaymentState(planCode = "GOLD_INTRADAY", usdt = usdtConfig(),
                        usdtLoaded = true, network = "TRC20", intent = intent("PENDING"),
                    )
                    "pay-paid" -> PaymentState(planCode = "GOLD_INTRADAY", usdt = usdtConfig(),
                        usdtLoaded = true, network = "TRC20", intent = intent("CONFIRMED"),
                    )
                    "pay-sent" -> PaymentState(planCode = "GOLD_INTRADAY", usdt = usdtConfig(),
                        usdtLoaded = true,
                        requestReceipt = "Request received. The KAVIX team will contact you to arrange payment and activate the plan.",
                        requestMethod = "UPI",
                    )
                    else -> PaymentState(planCode = "GOLD_INTRADAY", usdt = usdtConfig(), usdtLoaded = true)
                }
                // Children of a Box are drawn in order, so the payment sheet, being declared
                // second, sits on top of the plans screen.
                Box(Modifier.fillMaxSize(), Alignment.TopStart) {
                    PremiumPlansScreen(
                        state = ClientState(phase = SessionPhase.SIGNED_IN, plans = listOf(plan),
                            subscription = CurrentSubscription(null, null, null, false, ""), plansLoaded = true),
                        actions = PlanActions(),
                        justSubscribed = false, onGoSetup = {},
                    )
                    // Only "pay-request" passes a method here; "pay-sent" carries its method
                    // inside the payment state instead.
                    PlanPaySheet(plan = plan, payment = payment, mobile = "+1 555 010 0100",
                        actions = PlanActions(),
                        requestedMethod = if (screen == "pay-request") "UPI" else null)
                }
            }
            // ── Connect MT5 flow ──
            "connect-success" -> {
                // Differs from "connect-connecting" only in its status: CONNECTED with account
                // figures, against DEPLOYING with none.
                val st = ConnectFlowState(step = ConnectStep.META,
                    metaBroker = "Exness",
                    metaAccountType = "REAL", metaLogin = "100200300",
                    metaStatus = MetaApiStatus("c-real", "CONNECTED", false, null,
                        MetaApiFigures("10240.60", "10318.10", "USD", 500), null))
                ConnectMt5Screen(st, connectActions(), {})
            }
            "connect-connecting" -> {
                val st = ConnectFlowState(step = ConnectStep.META,
                    metaBroker = "Exness",
                    metaAccountType = "REAL", metaLogin = "100200300",
                    metaStatus = MetaApiStatus("c-real", "DEPLOYING", false, null, null, null))
                ConnectMt5Screen(st, connectActions(), {})
            }
            // ── MetaApi onboarding + real activation wait ──
            "meta-waiting" -> {
                val st = ConnectFlowState(step = ConnectStep.META,
                    metaBroker = "Exness",
                    metaAccountType = "REAL", metaLogin = "100200300",
                    metaStatus = MetaApiStatus("c-real", "CONNECTED", false, null,
                        MetaApiFigures("10240.60", "10318.10", "USD", 500), null),
                    metaOnboarding = MetaOnboardingUi(step = MetaOnboardingStep.AUTOPILOT,
                        connection = realRow(), terms = terms),
                )
                // The activation wait is given beside the flow state rather than inside it, and it
                // uses the same shared start time as the setup screens.
                ConnectMt5Screen(st, connectActions(), {},
                    activationWait = ActivationWait("c-real", lastCheckedAt = lastCheckedAt))
            }
            else -> {}
        }
    }
}
