/*
 * Renders the MT5 connection wizard from a ConnectFlowState snapshot and hands user choices back
 * through ConnectActions callbacks or onClose. ConnectMt5Screen picks the back target and the body
 * for flow.step. The bridge path runs TYPE, BROKER, SERVER, START, VERIFY, ACTIVATE, DONE, while
 * META hands over to MetaStep. MetaStep shows the onboarding (Autopilot consent, then risk) once
 * flow.metaOnboarding is set; otherwise the phase from ConnectProgress chooses between the success
 * card, a progress card and MetaForm. AfterConnect is shared by DONE and a connected META phase,
 * and the little local state (search text, typed server, login, chosen bridge, consent tick) lives
 * in remember blocks.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.ConnectPhase
import com.sellatia.trader.data.ConnectProgress
import com.sellatia.trader.data.MetaApiServerSearch
import com.sellatia.trader.data.MetaConnectErrors
import com.sellatia.trader.data.MetaOnboardingStep
import com.sellatia.trader.data.PlanFormat
import com.sellatia.trader.data.RiskPlanRules
import com.sellatia.trader.data.accountLine
import com.sellatia.trader.ui.NoticeBanner
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxText

/**
 * Connecting an MT5 account: the MetaTrader login in the app, or the bridge path (type, broker,
 * server, start, verify, activate); a saved account starts either. After a MetaTrader connect it
 * asks for Autopilot consent and the risk, and shows [activationWait] while a REAL account waits.
 */
@Composable
fun ConnectMt5Screen(
    flow: ConnectFlowState,
    actions: ConnectActions,
    onClose: () -> Unit,
    activationWait: ActivationWait? = null,
) {
    // Each step maps to one fixed back target. START returns to SERVER only when a server list was
    // loaded or a directory broker was picked, and to TYPE otherwise. On META, a status of exactly
    // "CONNECTED" makes back close the screen instead of reopening TYPE.
    val back: () -> Unit = when (flow.step) {
        ConnectStep.TYPE, ConnectStep.DONE -> onClose
        ConnectStep.META -> if (flow.metaStatus?.status == "CONNECTED") onClose else { { actions.onBackTo(ConnectStep.TYPE) } }
        ConnectStep.BROKER -> { { actions.onBackTo(ConnectStep.TYPE) } }
        ConnectStep.SERVER -> { { actions.onBackTo(ConnectStep.BROKER) } }
        ConnectStep.START -> { { actions.onBackTo(if (flow.servers != null || flow.picked != null) ConnectStep.SERVER else ConnectStep.TYPE) } }
        ConnectStep.VERIFY, ConnectStep.ACTIVATE -> { { actions.onBackTo(ConnectStep.START) } }
    }
    // The system back gesture and the back row below share this one lambda, so both always lead to
    // the same place.
    BackHandler(onBack = back)
    // Keyed on the step, so moving from BROKER to SERVER clears the filter, even though both steps
    // filter with this same variable.
    var search by remember(flow.step) { mutableStateOf("") }
    Column(webGround(Modifier.fillMaxSize()).statusBarsPadding()) {
        WebBackRow("Connect MT5", back)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // MetaForm already puts flow.error in its banner, so showing it here as well would
            // show it twice on META.
            if (flow.step != ConnectStep.META) {
                StatusLine(flow.error, error = true)
                if (flow.busy) StatusLine("Working…")
            }
            when (flow.step) {
                ConnectStep.TYPE -> {
                    WebHeading("Connect your MT5 account", "KAVIX trades on your own MT5 account at your broker. Choose how to connect it.")
                    // The "Connected before" group appears only when saved accounts exist; each
                    // row calls onUseSaved with its own entry.
                    if (flow.saved.isNotEmpty()) {
                        SectionHeader("Connected before")
                        InsetGroup {
                            flow.saved.forEachIndexed { i, s ->
                                if (i > 0) Rule()
                                InsetRow("${s.brokerName} · ${s.login}", subtext = "${s.serverName} · ${s.serverKind}", showChevron = true, onClick = { actions.onUseSaved(s) })
                            }
                        }
                    }
                    SectionHeader("New connection")
                    InsetGroup {
                        // When MetaTrader login is unavailable, the row loses its chevron, has a
                        // null click handler and shows the reason in place of the default subtext.
                        InsetRow(
                            "Log in with MetaTrader", showChevron = flow.metaAvailable,
                            subtext = flow.metaUnavailableReason ?: "Server, login and password · ready in a minute or two",
                            onClick = if (flow.metaAvailable) actions.onOpenMeta else null,
                        )
                        Rule()
                        // The boolean is false for the own-terminal row and true for the
                        // account-manager row below.
                        InsetRow("Through my own MT5 terminal", subtext = "The KAVIX bridge runs beside your MT5 terminal", showChevron = true, onClick = { actions.onChooseType(false) })
                        Rule()
                        InsetRow("Through my account manager", subtext = "Your broker or manager runs the terminal", showChevron = true, onClick = { actions.onChooseType(true) })
                    }
                }
                ConnectStep.BROKER -> {
                    val brokers = flow.brokers
                    // A null list means still loading; an empty list still goes to
                    // BrokerPickerList, which shows its fallback text.
                    if (brokers == null) StatusLine("Loading brokers…")
                    else BrokerPickerList(brokers, search, { search = it }, actions.onChooseBroker, "The broker list is not available yet.")
                    // A directory entry is kept only if no listed broker shares its code (ignoring
                    // case) and, when a search is typed, its name or an alias contains the text,
                    // ignoring case. While brokers is still null, orEmpty excludes nothing, so the
                    // whole matching directory shows.
                    val more = flow.directory.orEmpty().filter { d ->
                        brokers.orEmpty().none { it.code.equals(d.code, true) } &&
                            (search.isBlank() || d.name.contains(search, true) || d.aliases.any { it.contains(search, true) })
                    }
                    if (more.isNotEmpty()) {
                        SectionHeader("More brokers")
                        InsetGroup {
                            more.forEachIndexed { i, d ->
                                if (i > 0) Rule()
                                // For example, 3 servers and regions EU and UK give "3 servers ·
                                // EU · UK".
                                InsetRow(d.name, subtext = (listOf("${d.servers.size} servers") + d.regions).joinToString(" · "), showChevron = true, onClick = { actions.onPickDirectory(d) })
                            }
                        }
                    }
                    CantFindFooter(actions.onOpenSupport)
                }
                ConnectStep.SERVER -> {
                    // A picked directory broker takes precedence over the loaded flow.servers list
                    // for this step.
                    val picked = flow.picked
                    SectionHeader(picked?.name ?: flow.broker?.name ?: "Server", "Choose your server: demo and real servers have different names.")
                    if (picked != null) {
                        // Even with no listed servers, the typed-server field below still lets the
                        // user enter one.
                        if (picked.servers.isEmpty()) StatusLine("No servers are listed for ${picked.name}.")
                        InsetGroup {
                            picked.servers.forEachIndexed { i, s ->
                                if (i > 0) Rule()
                                InsetRow(s.name, s.kind, showChevron = true, onClick = { actions.onAdopt(picked.code, picked.name, s.name, s.kind) })
                            }
                        }
                        // Keyed on picked, so choosing another broker clears the typed name.
                        var typed by remember(picked) { mutableStateOf("") }
                        LabeledField("Your server name", typed, { typed = it })
                        // A blank name or a tap while busy is ignored; an unrecognised name is
                        // adopted with the kind "UNKNOWN".
                        WebButton("Use this server", true, { if (typed.isNotBlank() && !flow.busy) actions.onAdopt(picked.code, picked.name, typed, MetaApiServerSearch.kind(typed) ?: "UNKNOWN") })
                    } else {
                        // A null server list shows the loading line instead of an empty picker.
                        flow.servers?.let { ServerPickerList(it, search, { search = it }, actions.onChooseServer) } ?: StatusLine("Loading servers…")
                    }
                }
                ConnectStep.START -> BridgeStart(flow, actions)
                ConnectStep.VERIFY -> {
                    val clipboard = LocalClipboardManager.current
                    WebHeading("Pair the KAVIX bridge", "Enter this pairing secret in the KAVIX bridge, keep MT5 logged in, then verify.")
                    // The pairing secret and its copy button appear only once a start result
                    // exists.
                    flow.start?.let {
                        DlItem("Pairing secret", it.bridgeSecret)
                        WebButton("Copy pairing secret", false, { clipboard.setText(AnnotatedString(it.bridgeSecret)) })
                    }
                    flow.view?.let { PremiumFact("Status", it.status) }
                    StatusLine(flow.verifyReason, color = fxGold)
                    // The button stays enabled, but taps while busy are dropped so verify is not
                    // sent twice.
                    WebButton(if (flow.busy) "Checking…" else "Verify now", true, { if (!flow.busy) actions.onVerify() })
                }
                ConnectStep.ACTIVATE -> {
                    WebHeading("Allow trading", "KAVIX checked the account. Activate to let Autopilot trade inside your limits.")
                    flow.view?.let { PremiumFact("Account", accountLine(it)) }
                    flow.symbolCount?.let { PremiumFact("Symbols found", "$it") }
                    // Each check is coloured by its passed flag, green for OK and red for Failed.
                    flow.authorization?.let { auth ->
                        PremiumFact("Trading", auth.status)
                        StatusLine(auth.blockedReason, color = fxGold)
                        InsetGroup {
                            auth.checks.forEachIndexed { i, c ->
                                if (i > 0) Rule()
                                InsetRow(statusWord(c.code), if (c.passed) "OK" else "Failed",
                                    subtext = c.detail, valueColor = if (c.passed) fxBull else fxBear)
                            }
                        }
                    }
                    WebButton(if (flow.busy) "Activating…" else "Activate trading", true, { if (!flow.busy) actions.onActivate() })
                }
                ConnectStep.DONE -> {
                    // The title falls back from the account line to the broker and server names
                    // joined by " · ", skipping nulls; the id falls back to "connected".
                    ConnectSuccessCard(
                        flow.view?.let { accountLine(it) } ?: listOfNotNull(flow.broker?.name, flow.server?.name).joinToString(" · "),
                        flow.start?.connectionId ?: "connected", footer = flow.activationMessage,
                    )
                    AfterConnect(flow, actions, activationWait, onClose)
                }
                ConnectStep.META -> MetaStep(flow, actions, activationWait, onClose)
            }
        }
    }
}

/** The bridge start: the MT5 login and the bridge that links it. */
@Composable
private fun BridgeStart(flow: ConnectFlowState, actions: ConnectActions) {
    // remember has no key here, so the prefill is read once and later prefill changes do not
    // overwrite what was typed.
    var login by remember { mutableStateOf(flow.prefillLogin.orEmpty()) }
    // An index into flow.agents, where an index equal to agents.size selects the appended "New
    // bridge" chip.
    var agent by remember { mutableIntStateOf(0) }
    var agentName by remember { mutableStateOf("") }
    PremiumFact("Broker", flow.broker?.name ?: "—")
    PremiumFact("Server", flow.server?.let { "${it.name} · ${it.kind}" } ?: "—")
    LabeledField("MT5 login", login, { login = it }, keyboard = KeyboardType.Number)
    if (!flow.managerFlow) {
        SectionHeader("Bridge", "The KAVIX bridge on the computer that runs your MT5 terminal.")
        WebChips(flow.agents.map { "${it.name} · ${it.status.lowercase()}" } + "New bridge", agent) { agent = it }
        // The bridge name field is only needed for the new-bridge chip.
        if (agent >= flow.agents.size) LabeledField("Bridge name", agentName, { agentName = it })
    }
    WebButton(if (flow.busy) "Starting…" else "Start connection", true, {
        // For the new-bridge index getOrNull yields null, so an empty id is sent with the typed
        // name; an existing bridge sends its id.
        if (login.isNotBlank() && !flow.busy) actions.onBegin(login, flow.agents.getOrNull(agent)?.id.orEmpty(), agentName)
    })
}

/** Once connected: the activation wait of a REAL account, Autopilot, and the way out. */
@Composable
private fun AfterConnect(flow: ConnectFlowState, actions: ConnectActions, wait: ActivationWait?, onClose: () -> Unit) {
    // A pending REAL activation replaces the Autopilot part entirely; "Done" below shows in every
    // branch.
    if (wait != null && !wait.ready) {
        WaitingActivationCard(wait, actions.onCheckActivation, actions.onOpenSupport, onClose, actions.onStartAutopilot, actions.onOpenPlans)
    } else if (flow.metaAutopilotStarted) {
        StatusLine(flow.metaAutopilotMessage, color = fxBull)
    } else {
        StatusLine(flow.metaAutopilotError, error = true)
        WebButton(if (flow.metaAutopilotBusy) "Starting…" else "Start Autopilot", true, { if (!flow.metaAutopilotBusy) actions.onStartAutopilot() })
    }
    WebButton("Done", false, onClose)
}

/** The MetaTrader login in the app: the form, the connect progress, then consent and risk. */
@Composable
private fun MetaStep(flow: ConnectFlowState, actions: ConnectActions, wait: ActivationWait?, onClose: () -> Unit) {
    // Onboarding, once present, takes over the whole step, and the early return keeps the form or
    // progress card from being drawn below it.
    val ui = flow.metaOnboarding
    val status = flow.metaStatus
    val phase = ConnectProgress.phase(flow.busy, status)
    if (ui != null) {
        // The consent tick is not keyed, so it starts unticked each time this block enters
        // composition.
        var agreed by remember { mutableStateOf(false) }
        StatusLine(ui.error, error = true)
        StatusLine(ui.notice, color = fxBull)
        // The passed wait is used only when it belongs to this connection; otherwise one is built
        // from the connection's own activation fields.
        val w = wait?.takeIf { it.connectionId == ui.connection.id }
            ?: ActivationWait(ui.connection.id, ui.connection.activation, ui.connection.realActivationMessage, ui.connection.needsPaidPlan)
        // The not-ready branch must come before the plain AUTOPILOT branch, or consent would be
        // asked while activation is still pending. In that card, the close slot moves on to the
        // risk step instead of closing.
        when {
            ui.step == MetaOnboardingStep.AUTOPILOT && !w.ready ->
                WaitingActivationCard(w, actions.onCheckActivation, actions.onOpenSupport, actions.onMetaToRisk, actions.onMetaAcceptAutopilot, actions.onOpenPlans)
            ui.step == MetaOnboardingStep.AUTOPILOT -> {
                WebHeading("Turn on Autopilot?", "KAVIX may then open and close trades on this account by itself, only inside your risk limits.")
                ui.terms?.let {
                    StatusLine(it.notice, color = fxGold)
                    Text(it.text, Modifier.webCard(14.dp, 12.dp), color = fxText, fontSize = 13.sp, lineHeight = 19.sp)
                } ?: StatusLine(ui.termsError ?: "Loading the terms…", error = ui.termsError != null)
                TickRow("I have read the terms and agree", agreed) { agreed = it }
                // Accepting needs the tick and no request in flight.
                WebButton(if (ui.busy) "Turning on…" else "Turn on Autopilot", true, { if (agreed && !ui.busy) actions.onMetaAcceptAutopilot() })
                WebButton("Not now", false, actions.onMetaToRisk)
            }
            else -> {
                WebHeading("Your risk per trade", "How much of the balance one trade may lose at most. You can change it later.")
                if (!ui.riskLoaded) StatusLine("Loading your risk profile…") else {
                    // A missing risk value shows the default risk per trade.
                    PremiumFact("Risk per trade", PlanFormat.percent(ui.riskPct ?: RiskPlanRules.DEFAULT_RISK_PER_TRADE))
                    // The preset chips are limited by the plan's cap, as computed by
                    // RiskPlanRules.cap.
                    RiskPresetChips(RiskPlanRules.cap(ui.planCap), ui.riskPct, actions.onMetaSelectRisk)
                    if (ui.riskSaved) StatusLine("Saved.", color = fxBull)
                    else WebButton(if (ui.busy) "Saving…" else "Save risk", false, { if (!ui.busy) actions.onMetaSaveRisk() })
                }
                // Finish is offered whether or not the risk was saved.
                WebButton("Finish", true, actions.onMetaFinish)
            }
        }
        return
    }
    when (phase) {
        ConnectPhase.CONNECTED -> {
            val f = status?.figures
            // The id falls back to "meta" when there is no status yet.
            ConnectSuccessCard(ConnectProgress.summary(flow.metaBroker, flow.metaLogin, flow.metaAccountType, f?.balance, f?.currency), status?.id ?: "meta")
            AfterConnect(flow, actions, wait, onClose)
        }
        // Sending and connecting both show progress; every other phase, failure included, returns
        // to the form.
        ConnectPhase.SENDING, ConnectPhase.CONNECTING -> ConnectingCard(phase, status?.status)
        else -> MetaForm(flow, actions, phase)
    }
}

/** Server (searched as typed), login, password and account type, then Connect. */
@Composable
private fun MetaForm(flow: ConnectFlowState, actions: ConnectActions, phase: ConnectPhase) {
    // Rebuilt when either prefill changes, which also clears the typed password and chosen type.
    val form = remember(flow.prefillLogin, flow.prefillServer) { MetaFormState(flow.prefillLogin, flow.prefillServer) }
    (flow.error ?: flow.metaStatus?.lastError?.takeIf { phase == ConnectPhase.FAILED })?.let {
        val e = MetaConnectErrors.friendly(it)
        NoticeBanner(e.title, e.detail, fxBear)
    }
    WebHeading(ConnectProgress.headline(phase), "Your MT5 password is sent once, encrypted, to link the account. KAVIX never shows it again.")
    // Typing marks the server as not chosen and starts a search, so the suggestions come back
    // after any edit.
    LabeledField("Server", form.server, { form.server = it; form.serverChosen = false; actions.onSearchServers(it) })
    // Suggestions show only while no server has been chosen and listFor returns a list for this
    // query, server and broker.
    if (!form.serverChosen && MetaApiServerSearch.listFor(false, flow.metaServersQuery, form.server, form.broker) != null) {
        if (flow.metaServersLoading) StatusLine("Searching servers…")
        StatusLine(flow.metaServersError, error = true)
        flow.metaServers?.takeIf { it.isNotEmpty() }?.let { servers ->
            InsetGroup {
                // At most eight suggestions are listed.
                servers.take(8).forEachIndexed { i, s ->
                    if (i > 0) Rule()
                    // Picking a suggestion marks the server as chosen, which hides the list, and
                    // sets the account type when the name's kind is known.
                    InsetRow(s, MetaApiServerSearch.kind(s), onClick = {
                        form.server = s; form.serverChosen = true
                        MetaApiServerSearch.kind(s)?.let { form.accountType = it }
                    })
                }
            }
        }
    }
    LabeledField("MT5 login", form.login, { form.login = it }, keyboard = KeyboardType.Number)
    LabeledField("Password", form.password, { form.password = it }, secret = !form.showPassword)
    TickRow("Show password", form.showPassword) { form.showPassword = it }
    Segmented(listOf("DEMO", "REAL"), form.accountType, { form.accountType = it })
    // The tap does nothing unless the form is complete and the phase allows a new submit.
    WebButton("Connect", true, { if (form.ready && ConnectProgress.canSubmit(phase)) form.connect(actions) })
}
