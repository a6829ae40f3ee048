/*
 * Three Compose surfaces for subscribing: a plan list, a payment sheet for one plan, and a prompt
 * shown when a job needs a plan. They read ClientState or PaymentState and send each request
 * through PlanActions callbacks. Local state holds only input: the chosen payment-method index,
 * typed balance, reference and hash, and a clock tick. Each active plan on the list offers a
 * manual request and a USDT payment opened through onPayOpen. A free month is offered only for
 * gold plans when a trial is on offer. The sheet follows one USDT intent from network choice to a
 * final stage, and a manual request form always sits below it.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.ManualPayments
import com.sellatia.trader.data.PaymentState
import com.sellatia.trader.data.PlanGate
import com.sellatia.trader.data.PlanHighlights
import com.sellatia.trader.data.PlanRequests
import com.sellatia.trader.data.SubscriptionPlan
import com.sellatia.trader.data.TrialOffer
import com.sellatia.trader.data.UsdtPayments
import com.sellatia.trader.data.UsdtStage
import com.sellatia.trader.data.planLabel
import com.sellatia.trader.ui.FxDisclaimer
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import java.time.Instant
import kotlinx.coroutines.delay

/** The plans: request one (with the chosen way to pay), pay with USDT, or start the free month. */
@Composable
fun PremiumPlansScreen(
    state: ClientState,
    actions: PlanActions,
    justSubscribed: Boolean = false,
    onGoSetup: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // Back handling and the back row both appear only when a back callback is given.
    onBack?.let { BackHandler(onBack = it) }
    // Plans are requested once per entry into composition.
    LaunchedEffect(Unit) { actions.onLoad() }
    // method is an index into ManualPayments.METHODS, read at request time as METHODS[method]. It
    // starts at 0, the first method.
    var method by remember { mutableIntStateOf(0) }
    // Kept as raw text and parsed only when the free-month button is tapped.
    var balance by remember { mutableStateOf("") }
    // Recomputed on each recomposition from the trials flag and the current subscription.
    val trial = TrialOffer.offered(state.trialsEnabled, state.subscription)
    val sub = state.subscription
    Column(webGround(Modifier.fillMaxSize()).statusBarsPadding()) {
        onBack?.let { WebBackRow("Plans", it) }
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            WebHeading("Choose your plan", "Sending a request charges nothing in the app. The KAVIX team confirms the payment and turns the plan on.")
            // A null plan name falls back to the label derived from the plan code.
            if (sub?.planCode != null) PremiumFact("Your plan", "${sub.planName ?: planLabel(sub.planCode)} · ${statusWord(sub.status)}")
            state.planAction?.let { action ->
                Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One status shows, in priority order: busy, error, trial started, receipt. If
                    // none applies, the card holds only the OK button.
                    when {
                        action.busy -> StatusLine("Sending…")
                        action.error != null -> StatusLine(action.error, error = true)
                        action.trial != null -> StatusLine(
                            "Your free month has started" + (action.trial.trialEndsAt?.let { " · until ${shortDate(it)}" } ?: "") + ".", color = fxBull,
                        )
                        action.receipt != null -> StatusLine(action.receipt.note.ifBlank { "Request received. The KAVIX team will contact you." }, color = fxBull)
                    }
                    // After an error, OK clears the action so the user can try again. After a
                    // success, OK calls onFinish. The button is hidden while a send is busy.
                    if (!action.busy) WebButton("OK", false, if (action.error != null) actions.onClearAction else actions.onFinish)
                }
            }
            if (justSubscribed) WebButton("Continue setup", true, onGoSetup)
            StatusLine(state.plansUnavailable, error = true)
            // The loading line shows only before plans arrive and while no failure message is set.
            if (!state.plansLoaded && state.plansUnavailable == null) StatusLine("Loading plans…")
            SectionHeader("How you would like to pay", "For a request; the team contacts you with the details.")
            WebChips(ManualPayments.METHODS, method) { method = it }
            if (trial) LabeledField("MT5 balance in USD (for the free month)", balance, { balance = it }, keyboard = KeyboardType.Decimal)
            // Inactive plans are skipped.
            state.plans.filter { it.active }.forEach { plan ->
                Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    plan.badge?.let { Pill(it, fxGold) }
                    Text(plan.name, color = fxText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text("${plan.priceText} / month", color = fxAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    if (plan.tagline.isNotBlank()) Text(plan.tagline, color = fxMuted, fontSize = 13.sp)
                    (PlanHighlights.bullets(plan).ifEmpty { plan.features }).forEach { Text("• $it", color = fxText, fontSize = 13.5.sp) }
                    // The current plan shows a status line instead of buttons only while it is
                    // active or on trial. A same-code plan in any other status still offers its
                    // buttons.
                    if (sub?.planCode == plan.code && sub.isActiveOrTrial) {
                        StatusLine("This is your plan.", color = fxBull)
                    } else {
                        WebButton("Request ${plan.name}", true, { actions.onRequest(plan.code, ManualPayments.METHODS[method]) })
                        WebButton("Pay with USDT · ${plan.name}", false, { actions.onPayOpen(plan.code) })
                        if (trial && plan.isGold) WebButton("Start free month · ${plan.name}", false, {
                            // A blank or unparseable balance is sent as 0.0.
                            actions.onStartTrial(plan.code, PlanRequests.parseBalance(balance) ?: 0.0)
                        })
                    }
                }
            }
            state.plansDisclosure?.let { FxDisclaimer(it) }
        }
    }
}

/** Paying for [plan]: USDT on-chain (network, address, amount, transaction hash) or a request to the team. */
@Composable
fun PlanPaySheet(plan: SubscriptionPlan, payment: PaymentState, mobile: String?, actions: PlanActions, requestedMethod: String? = null) {
    // The first chip comes from requestedMethod when given, otherwise from payment.requestMethod.
    // A name not in METHODS gives -1, which is clamped to 0. There is no remember key, so later
    // changes to those inputs don't move the chip.
    var method by remember { mutableIntStateOf(ManualPayments.METHODS.indexOf(requestedMethod ?: payment.requestMethod).coerceAtLeast(0)) }
    var reference by remember { mutableStateOf("") }
    // Keyed on the intent id, so starting a new payment clears the typed hash.
    var hash by remember(payment.intent?.id) { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    ScrollSheet(actions.onPayClose) {
        Text("Pay for ${plan.name}", color = fxText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        PremiumFact("Price", "${plan.priceText} / month")
        SectionHeader("Pay with USDT")
        StatusLine(payment.error, error = true)
        val usdt = payment.usdt
        val intent = payment.intent
        // Branch order sets what shows: loading, then unavailable, then switched off or no
        // networks, then no intent yet, then the live intent.
        when {
            !payment.usdtLoaded -> StatusLine("Loading payment options…")
            payment.usdtUnavailable != null -> StatusLine(payment.usdtUnavailable, error = true)
            usdt == null || !usdt.enabled || usdt.networks.isEmpty() -> StatusLine("USDT payments are not switched on yet. Send a request below.")
            intent == null -> {
                // The network matching payment.network shows "Selected"; each other one shows its
                // network code.
                usdt.networks.forEach { PremiumFact(it.chain, if (it.network == payment.network) "Selected" else it.network) }
                StatusLine(usdt.notice)
                // With no chosen network, the label uses the first one; the earlier branch ensures
                // the list isn't empty. Taps are ignored while busy.
                WebButton(if (payment.busy) "Starting…" else "Pay with USDT on ${payment.network ?: usdt.networks.first().network}", true, {
                    if (!payment.busy) actions.onPayUsdt(plan.code)
                })
            }
            else -> {
                // A local clock used only by the countdown below.
                var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                // Keyed on the intent id and waiting. The loop updates now every second while
                // waiting, and a change in either key cancels the loop and starts a fresh effect.
                LaunchedEffect(intent.id, intent.waiting) { while (intent.waiting) { delay(1_000); now = System.currentTimeMillis() } }
                val stage = UsdtPayments.stage(intent)
                Text(
                    when (stage) {
                        UsdtStage.WAITING -> "Waiting for your transfer"
                        UsdtStage.CHECKING -> "Checking your transaction…"
                        UsdtStage.PAID -> "Paid · your plan is active"
                        UsdtStage.EXPIRED -> "This payment expired"
                        UsdtStage.REJECTED -> "This payment was not accepted"
                    },
                    color = if (stage == UsdtStage.PAID) fxBull else fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                PremiumFact("Network", intent.chain)
                PremiumFact("Amount", "${intent.amountUsdt} USDT")
                // Time left shows only while the intent is waiting and secondsLeft returns a value
                // for the current tick.
                UsdtPayments.secondsLeft(intent.expiresAt, Instant.ofEpochMilli(now))?.takeIf { intent.waiting }?.let {
                    PremiumFact("Time left", UsdtPayments.countdown(it))
                }
                DlItem("Address", intent.address)
                WebButton("Copy address", false, { clipboard.setText(AnnotatedString(intent.address)) })
                intent.txHash?.let { DlItem("Transaction", it) }
                // The hash field appears only in the WAITING stage. The hash is trimmed before
                // sending, and taps are ignored while busy.
                if (stage == UsdtStage.WAITING) {
                    LabeledField(UsdtPayments.hashHint(intent.network), hash, { hash = it })
                    WebButton(if (payment.busy) "Sending…" else "Submit transaction hash", true, { if (!payment.busy) actions.onPayHash(hash.trim()) })
                }
                // A closed intent offers a fresh payment through the same onPayUsdt call, and a
                // paid one offers Done, which closes the sheet.
                if (intent.closed) WebButton("Start a new payment", true, { actions.onPayUsdt(plan.code) })
                if (intent.paid) WebButton("Done", true, actions.onPayClose)
            }
        }
        // The mobile number is added to the text only when one is known.
        SectionHeader("Or send a request", "The KAVIX team contacts you${mobile?.let { " on $it" } ?: ""} to arrange the payment.")
        WebChips(ManualPayments.METHODS, method) { method = it }
        LabeledField("Payment reference (optional)", reference, { reference = it })
        StatusLine(payment.requestError, error = true)
        StatusLine(payment.requestReceipt, color = fxBull)
        WebButton(if (payment.requestBusy) "Sending…" else "Send request", false, {
            // The reference is trimmed, so a blank reference is sent as an empty string.
            if (!payment.requestBusy) actions.onPayRequest(plan.code, ManualPayments.METHODS[method], reference.trim())
        })
        WebButton("Close", false, actions.onPayClose)
    }
}

/** Asked when a job needs a plan: the plans on offer and the way to them. */
@Composable
fun SubscribePromptSheet(gate: PlanGate, plans: List<SubscriptionPlan>, onSeePlans: () -> Unit, onDismiss: () -> Unit) {
    KavixSheet(onDismiss) {
        // A pending gate changes both the title and the body, and the body names the pending plan.
        Text(
            if (gate is PlanGate.Pending) "Your plan is waiting for payment" else "Choose a plan to continue",
            color = fxText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
        )
        Text(
            if (gate is PlanGate.Pending) "Autopilot and MT5 trading start as soon as the ${planLabel(gate.planCode)} payment is confirmed."
            else "Autopilot and MT5 trading need an active plan or a free trial. A request charges nothing in the app.",
            color = fxMuted, fontSize = 14.sp, lineHeight = 20.sp,
        )
        // Lists at most three active plans, in the order they arrive.
        plans.filter { it.active }.take(3).forEach { PremiumFact(it.name, "${it.priceText} / month") }
        WebButton("See plans", true, onSeePlans)
        WebButton("Not now", false, onDismiss)
    }
}
