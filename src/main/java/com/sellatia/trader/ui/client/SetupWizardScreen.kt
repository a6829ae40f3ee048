/*
 * Draws the guided setup as a single scrolling column whose body is picked by the current
 * SetupWizard step, framed by a header row and a footer of buttons. Everything it shows comes from
 * ClientState and SetupState, and every tap goes back out through SetupActions or PlanActions, so
 * the wizard holds no state of its own apart from the terms tick. While a connect flow is open in
 * ClientState, the MT5 connect screen replaces the wizard entirely. PlanStep renders the plan
 * step's choices and the payment sheet that opens over them.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.SetupState
import com.sellatia.trader.core.SetupWizard
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.PlanFormat
import com.sellatia.trader.data.PlanGate
import com.sellatia.trader.data.RiskPlanRules
import com.sellatia.trader.data.accountLine
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/** The guided setup: account, plan, MT5, risk, Autopilot, done; the connect flow opens over it. */
@Composable
fun SetupWizardScreen(
    state: ClientState,
    setup: SetupState,
    setupActions: SetupActions,
    planActions: PlanActions,
    connect: ConnectActions,
) {
    // This early return skips everything below, including the back handler and the remembered
    // tick, so the tick is forgotten while the connect flow shows and comes back unticked.
    state.connectFlow?.let { return ConnectMt5Screen(it, connect, connect.onClose, activationWait = state.activation) }
    val step = setup.step
    // The same action serves the system back gesture and the on-screen back row: the step before
    // when SetupWizard.canGoBack allows it, otherwise closing the wizard.
    val back = if (SetupWizard.canGoBack(step)) setupActions.onBack else setupActions.onClose
    // The agreement tick lives only in this composition and never reaches SetupState, so it is not
    // carried to whatever handles Next.
    var agreed by remember { mutableStateOf(false) }
    BackHandler(onBack = back)
    Column(webGround(Modifier.fillMaxSize()).statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { WebBackRow("Setup", back) }
            Text("Close", Modifier.pressable(RoundedCornerShape(8.dp), onClick = setupActions.onClose).padding(12.dp), color = fxMuted, fontSize = 14.sp)
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The label is built from the step's number and SetupWizard.Step.TOTAL.
            WebHeading(step.title, step.instruction, "STEP ${step.number} OF ${SetupWizard.Step.TOTAL}")
            if (setup.busy) StatusLine("Working…")
            setup.error?.let {
                Text("$it  ✕", Modifier.pressable(RoundedCornerShape(8.dp), onClick = setupActions.onClearError), color = fxBear, fontSize = 13.sp)
            }
            when (step) {
                SetupWizard.Step.ACCOUNT ->
                    if (state.isGuest) StatusLine("Next creates your account.") else PremiumFact("Signed in as", state.user?.email ?: "—")
                SetupWizard.Step.PLAN -> PlanStep(state, setup, setupActions, planActions)
                // Once a connection is linked, the step shows its account line; until then it only
                // says that Next opens the connection.
                SetupWizard.Step.CONNECT -> state.linkedConnection?.let {
                    PremiumFact("MT5 account", accountLine(it))
                    StatusLine("Connected. Next goes on to your risk limits.", color = fxBull)
                } ?: StatusLine("Next opens the MT5 connection.")
                SetupWizard.Step.RISK -> {
                    PremiumFact("Risk per trade", PlanFormat.percent(setup.riskPct))
                    // The balance comes from the setup's own figure if there is one, otherwise
                    // from the account state; when atRisk returns null the row is left out.
                    RiskPlanRules.atRisk(setup.riskBalance ?: state.accountState?.balance, setup.riskPct)?.let {
                        PremiumFact("At risk per trade", cash(it.toString(), setup.riskCurrency ?: state.accountState?.currency))
                    }
                    PremiumFact("Daily loss limit", PlanFormat.percent(RiskPlanRules.DEFAULT_DAILY_LOSS))
                    if (setup.riskEditing) {
                        // The chips are capped by the subscription's maximum risk per trade, so a
                        // plan with a lower cap offers fewer presets.
                        RiskPresetChips(RiskPlanRules.cap(state.subscription?.maxRiskPerTradePct), setup.riskPct, setupActions.onSelectRisk)
                        WebButton("Save risk", false, setupActions.onSaveRisk)
                    } else {
                        WebButton("Change risk", false, { setupActions.onEditRisk(true) })
                    }
                    // With riskPackage "AI_GUARD" this reads "Saved · AI_GUARD package."; with no
                    // package it reads "Saved.".
                    if (setup.riskSaved) StatusLine("Saved" + (setup.riskPackage?.let { " · $it package" } ?: "") + ".", color = fxBull)
                }
                // While a real activation is pending, the waiting card replaces the terms. If no
                // wait is recorded, one is built from the setup's connection id, then the linked
                // connection's id.
                SetupWizard.Step.AUTOPILOT -> if (state.realActivationPending) {
                    WaitingActivationCard(
                        state.activation ?: ActivationWait(setup.connectionId ?: state.linkedConnection?.id.orEmpty()),
                        onCheck = setupActions.onCheckActivation, onSupport = setupActions.onOpenSupport, onLater = setupActions.onSkip, onTurnOn = setupActions.onEnableAutopilot,
                    )
                } else {
                    setup.terms?.let { terms ->
                        StatusLine(terms.notice, color = fxGold)
                        Text(terms.text, Modifier.webCard(14.dp, 12.dp), color = fxText, fontSize = 13.sp, lineHeight = 19.sp)
                    } ?: StatusLine(setup.termsError ?: "Loading the terms…", error = setup.termsError != null)
                    // The box shows as ticked once Autopilot is already on, even if the user never
                    // ticked it here.
                    TickRow("I have read the terms and agree", agreed || setup.autopilotOn) { agreed = it }
                    StatusLine(setup.autopilotNotice, color = fxGold)
                    if (setup.autopilotOn) StatusLine("Autopilot is on.", color = fxBull)
                }
                SetupWizard.Step.DONE -> {
                    InsetGroup {
                        // A plan that can trade reads Active, a Pending gate reads waiting for
                        // payment, and anything else reads Not yet.
                        InsetRow("Plan", if (state.planGate.canTrade) "Active" else if (state.planGate is PlanGate.Pending) "Waiting for payment" else "Not yet")
                        Rule()
                        InsetRow("MT5 account", if (state.linkedConnection != null) "Connected" else "Not connected")
                        Rule()
                        InsetRow("Risk limits", if (setup.riskSaved) PlanFormat.percent(setup.riskPct) + " per trade" else "Defaults")
                        Rule()
                        InsetRow("Autopilot", if (setup.autopilotOn) "On" else "Off", valueColor = if (setup.autopilotOn) fxBull else fxMuted)
                    }
                    if (setup.skipped.isNotEmpty()) StatusLine("Skipped: " + setup.skipped.joinToString(", ") { it.title })
                    WebButton("Go to my dashboard", true, setupActions.onFinish)
                    WebButton("Take the short tour", false, setupActions.onFinishWithTour)
                    if (!setup.autopilotOn) WebButton("Turn on Autopilot", false, setupActions.onOpenAutopilot)
                }
            }
        }
        // The DONE step has its own finishing buttons, so the footer is drawn only before it.
        if (step != SetupWizard.Step.DONE) Box(Modifier.padding(16.dp)) {
            // A tick is needed only when the terms are actually shown: on the AUTOPILOT step, with
            // Autopilot off and no activation pending.
            val needsTick = step == SetupWizard.Step.AUTOPILOT && !agreed && !setup.autopilotOn && !state.realActivationPending
            // Back and Skip appear only when SetupWizard allows them for this step. The last
            // button always shows, but at AUTOPILOT without a tick it reads "Tick the box first"
            // and a tap does nothing; the same is true while the setup is busy.
            ButtonRow(
                *listOfNotNull(
                    ("Back" to setupActions.onBack).takeIf { SetupWizard.canGoBack(step) },
                    ("Skip" to setupActions.onSkip).takeIf { SetupWizard.canSkip(step, state.planGate.canTrade) },
                    (if (needsTick) "Tick the box first" else "Next") to { if (!needsTick && !setup.busy) setupActions.onNext() },
                ).toTypedArray(),
            )
        }
    }
}

/** The plan step: pick a plan (the request goes with Next), and pay for one that waits. */
@Composable
private fun PlanStep(state: ClientState, setup: SetupState, actions: SetupActions, plans: PlanActions) {
    val gate = state.planGate
    if (gate.canTrade) StatusLine("Your plan is active. Next goes on to MT5.", color = fxBull)
    if (!state.plansLoaded) StatusLine("Loading plans…")
    // Only active plans are listed; the one whose code matches setup.planCode gets the accent
    // border.
    state.plans.filter { it.active }.forEach { plan ->
        val on = plan.code == setup.planCode
        Column(
            Modifier.pressable(RoundedCornerShape(18.dp)) { actions.onSelectPlan(plan.code) }.webCard(border = if (on) fxAccent else fxBorder),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(plan.name, color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${plan.priceText} / month" + if (on) " · Selected" else "", color = if (on) fxAccent else fxMuted, fontSize = 13.sp)
            if (plan.tagline.isNotBlank()) Text(plan.tagline, color = fxMuted, fontSize = 13.sp)
        }
    }
    // A receipt with a blank note falls back to "Request received.".
    state.planAction?.receipt?.let { StatusLine(it.note.ifBlank { "Request received." }, color = fxBull) }
    // The smart cast on the Pending gate supplies the plan code whose payment sheet opens.
    if (gate is PlanGate.Pending) WebButton("Pay now", false, { plans.onPayOpen(gate.planCode) })
    // The sheet appears only when the payment's plan code matches a loaded plan; otherwise nothing
    // is drawn.
    state.payment?.let { pay ->
        state.plans.firstOrNull { it.code == pay.planCode }?.let { PlanPaySheet(it, pay, state.profileDetails?.mobile, plans) }
    }
}
