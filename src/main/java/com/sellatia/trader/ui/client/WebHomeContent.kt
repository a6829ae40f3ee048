/*
 * Builds the app Home screen inside a parent column and emits its sections in the order written,
 * so that code order is the screen order. The index passed to appear does not set that order. Most
 * branching comes from demoMode, which swaps the real-account sections for the demo ones, and from
 * whether a broker connection exists. Derived values come from ClientState and the connection:
 * record source, home cards, connect button, plan code and selected risk pack. Each is computed
 * once near the top and read by several later sections. hiddenState is shared by the account card,
 * the live trades box and the broker statement, so one toggle masks figures in all three. Every
 * user action goes back to the caller through the callback parameters.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerFigures
import com.sellatia.trader.data.DemoWords
import com.sellatia.trader.data.HomeCard
import com.sellatia.trader.data.HomeRecordSource
import com.sellatia.trader.data.HomeRecords
import com.sellatia.trader.data.HomeStates
import com.sellatia.trader.data.HomeTile
import com.sellatia.trader.data.KavixFigures
import com.sellatia.trader.data.PlanGate
import com.sellatia.trader.data.accountKindWord
import com.sellatia.trader.data.homeConnectButton
import com.sellatia.trader.data.isDirect
import com.sellatia.trader.data.planLabel
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxAmberLine
import com.sellatia.trader.ui.fxAmberSoft
import com.sellatia.trader.ui.fxBlue
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * App Home content: market strip, greeting, the demo hero or the account card,
 * the onboarding state, quick actions and the execution evidence card.
 */
@Composable
internal fun ColumnScope.WebHomeContent(
    state: ClientState,
    onOpenMarkets: () -> Unit,
    onOpenAutopilot: () -> Unit,
    onOpenPlans: () -> Unit,
    connection: BrokerConnection?,
    onLoadRecord: () -> Unit,
    // KAVIX Demo controls
    onStartDemo: () -> Unit,
    onDemoAutopilot: (Boolean) -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenDemoHistory: () -> Unit,
    checking: Boolean,
    connecting: Boolean,
    currency: String,
    hiddenState: MutableState<Boolean>,
    onFinishSetup: () -> Unit,
    onConnect: () -> Unit,
    onTurnOnAutopilot: () -> Unit,
    onCheckActivation: () -> Unit,
    onOpenSupport: () -> Unit,
    onLiveTradesVisible: (Boolean) -> Unit,
    figures: BrokerFigures?,
    // Broker live help; null hides the card
    liveHelp: LiveHelpActions?,
    hourState: State<Int>,
    onOpenAi: () -> Unit,
    onOpenPerformance: () -> Unit,
    // connection statements shown in the account details fold
    execution: HomeTile,
    ai: HomeTile,
    broker: HomeTile,
    feed: HomeTile,
) {
    // Live market strip
    MarketSlider(state, onOpenMarkets, onOpenAutopilot, onOpenPlans, appear(Modifier, 0))

    // Greeting
    Column(appear(Modifier, 1).fillMaxWidth()) {
        // Reading hourState.value here, during composition, subscribes this function to that
        // State, so the greeting line recomposes whenever the caller publishes a new hour.
        Text(greeting(hourState.value), color = fxMuted, fontSize = 15.sp)
        Text(
            if (state.isGuest) "Welcome to KAVIX AI" else "Welcome back, Boss",
            style = KavixType.h1,
        )
    }

    // The demo view shows one hero card and the demo controls in place of the
    // account card.
    val demo = state.demo
    // Guests never get demoActive, even if state.demo is set. demoMode also needs the demo account
    // to be the one shown. For example, a signed-in user with a demo but shownAccount set to
    // something else has demoActive true and demoMode false, so they see the real account card.
    val demoActive = !state.isGuest && demo != null
    val demoMode = demoActive && state.shownAccount == AccountView.DEMO
    // The source identifies which account's growth record belongs on screen. It changes when the
    // shown view, the MT5 link or either account id changes.
    val recordSource = HomeRecords.source(
        view = state.shownAccount,
        mt5Linked = connection != null,
        realTradingAccountId = state.realTradingAccountId,
        demoAccountId = demo?.accountId,
    )
    // A stored record is used only if it was loaded for the current source. For example, after
    // switching from the real view to the demo view, the old real record is dropped and record
    // stays null until a matching one arrives.
    val record = state.homeRecord?.takeIf { state.homeRecordSource == recordSource }
    // Keyed on recordSource, the load runs on first composition and again only when the source
    // value changes. Ordinary recompositions do not trigger another load.
    LaunchedEffect(recordSource) { onLoadRecord() }

    // demo is checked again because the demoMode Boolean does not smart-cast demo to non-null
    // inside the branch.
    if (demoMode && demo != null) {
        // Demo hero: balance, the autopilot pill and the floating P/L.
        val pnl = demo.floatingPnl?.toDoubleOrNull()
        // pnl is parsed from the reported string and is null when absent or not numeric. It drives
        // both the plus sign and subTone, which is 1 for a gain, -1 for a loss and 0 for zero or
        // unknown.
        HomeHeroCard(
            chip = "DEMO · KAVIX TERMINAL",
            aiLabel = DemoWords.aiPill(demo), aiOn = demo.aiOn,
            eyebrow = "Demo balance · KAVIX Terminal",
            big = KavixFigures.money(demo.balance, demo.currency) ?: "Not reported",
            sub = demo.floatingPnl?.let {
                // A missing P/L, or one that money cannot format, leaves sub null. Only positive
                // values get a leading "+". For example, "12.5" becomes "+" plus the formatted
                // amount plus " floating P/L", while a negative value keeps whatever sign money
                // produces.
                KavixFigures.money(it, demo.currency)
                    ?.let { s -> (if (pnl != null && pnl > 0) "+" else "") + s + " floating P/L" }
            },
            subTone = if (pnl != null && pnl != 0.0) (if (pnl > 0) 1 else -1) else 0,
            facts = listOf(
                Triple("Equity", KavixFigures.money(demo.equity, demo.currency) ?: "—", 0),
                Triple("Open trades", demo.openPositions?.toString() ?: "—", 0),
                Triple("Watching", demo.watching?.let { "$it pairs" } ?: "—", 0),
            ),
            modifier = appear(Modifier, 2),
        )
        // The demo controls share appear index 2 with the hero card, just as the account card does
        // in the other branch.
        DemoActions(
            state = state, onStartDemo = onStartDemo, onDemoAutopilot = onDemoAutopilot,
            onOpenTerminal = onOpenTerminal, onOpenDemoHistory = onOpenDemoHistory,
            modifier = appear(Modifier, 2),
        )
    } else {
        // Real account card with the hide-figures toggle.
        AccountCard(
            state, connection, checking, connecting, currency,
            hiddenOn = hiddenState.value, onToggleHidden = { hiddenState.value = !hiddenState.value },
            modifier = appear(Modifier, 2),
        )
    }

    val gate = state.planGate
    val autopilotAgent = state.autopilot?.agent
    // A known agent status decides alone: only "ACTIVE" counts as on, so "PAUSED" gives false even
    // on an AUTO_AUTHORIZED connection. With no agent, the connection's capability decides. With
    // neither agent nor connection the comparison yields false, so the value is never null.
    val autopilotOn = autopilotAgent?.status?.let { it == "ACTIVE" }
        ?: (connection?.kavixExecutionCapability == "AUTO_AUTHORIZED")
    // terminalOnline is true when there is no connection at all. A missing connection is therefore
    // not reported to the card builder as an offline terminal.
    val homeCards = HomeStates.cards(
        gate, state.isGuest, checking, connection != null,
        terminalOnline = connection == null || connection.terminalConnected,
        activationPending = state.realActivationPending,
        autopilotOn = autopilotOn,
    )
    // When the card list includes the connect step, the journey itself offers the connect action.
    // This changes which callback the stack uses and whether the finish-setup prompt appears.
    val journeyConnectsFromHere = HomeCard.CONNECT_MT5 in homeCards
    // Setup is pending, nothing is connected and no check is running.
    val connectActionPendingVerification = state.setupPending &&
        connection == null && !checking
    // The last argument is true when any home card is shown or setup is pending with nothing
    // connected and no check running. In demo mode the button is always dropped, whatever
    // homeConnectButton returns.
    val connectButton = homeConnectButton(
        connection, connecting, checking,
        state.isGuest,
        journeyConnectsFromHere ||
            connectActionPendingVerification || homeCards.isNotEmpty(),
    )?.takeIf { !demoMode }
    // Only the Pending, Trial and Active gates carry a plan code. Any other gate gives null, which
    // then goes to planLabel.
    val planCode = when (gate) {
        is PlanGate.Pending -> gate.planCode
        is PlanGate.Trial -> gate.planCode
        is PlanGate.Active -> gate.planCode
        else -> null
    }
    val packs = state.riskPacks
    // Picks the pack whose code equals the selected code. The result is null when there are no
    // packs, no selection or no matching code. If codes repeat, the first match wins.
    val risk = packs?.packs?.firstOrNull { it.code == packs.selected }

    // Status card for signed-in accounts outside the demo view.
    if (!demoMode && !state.isGuest) {
        // Receives homeCards.isEmpty(), so the status card knows whether the card stack below will
        // be shown.
        HomeStatusCard(
            state, connection, autopilotOn, homeCards.isEmpty(),
            onOpenPlans, onOpenAutopilot, appear(Modifier, 2),
        )
    }

    // The stack shows only outside demo mode and only when HomeStates produced at least one card.
    // The plan name prefers a non-blank subscription name and otherwise falls back to
    // planLabel(planCode).
    if (!demoMode && homeCards.isNotEmpty()) {
        HomeStateStack(
            cards = homeCards, planName = state.subscription?.planName?.takeIf { it.isNotBlank() }
                ?: planLabel(planCode),
            actions = HomeCardActions(
                onChoosePlan = onOpenPlans,
                onConnect = if (journeyConnectsFromHere && state.setupPending)
                    onFinishSetup else onConnect,
                onTurnOnAutopilot = onTurnOnAutopilot,
                onCheckActivation = onCheckActivation,
                onOpenSupport = onOpenSupport,
            ),
            modifier = appear(Modifier, 4),
            // The stored wait when it belongs to this connection, otherwise a
            // fresh one; no connection means no wait at all
            activation = connection?.let { c ->
                state.activation?.takeIf { it.connectionId == c.id }
                    ?: ActivationWait(c.id)
            },
            brokerName = connection?.brokerName.orEmpty(),
            directLink = connection == null || isDirect(connection),
            lastSeen = connection?.lastSnapshotAt?.let { iso ->
                runCatching {
                    // Instant.parse needs an ISO-8601 instant with a zone designator. The time is
                    // shown as HH:mm in the device's zone. Any parse failure is caught by
                    // runCatching, so lastSeen becomes null instead of throwing during
                    // composition.
                    Instant.parse(iso).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH))
                }.getOrNull()
            },
            packCurrency = state.riskPacks?.currency ?: currency,
            pack = risk,
            connectModifier = Modifier.coachMark(UserGuide.Mark.CONNECT_MT5),
        )
    }

    // Live trades and the risk section need a real connection and are hidden in demo mode, even
    // when a connection exists.
    if (connection != null && !demoMode) {
        // Live trades of the connected account.
        LiveTradesBox(state, currency, hiddenState.value, onLiveTradesVisible, appear(Modifier, 5))
        // Shown only when a selected pack was resolved above. A selection code missing from the
        // pack list hides the whole section.
        if (risk != null) {
            // The selected risk & reward package.
            Column(
                appear(Modifier, 5),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionHeader("Your risk & reward", "${risk.name} package · you can change it any time")
                Column(
                    Modifier.fillMaxWidth().glass(22.dp).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The daily and weekly goals come from the autopilot agent. Without autopilot
                    // state both are null, while the pack and its currency still show.
                    RiskRewardPair(
                        pack = risk, currency = state.riskPacks?.currency ?: currency,
                        goalDailyPct = state.autopilot?.agent?.objectiveDailyPct,
                        goalWeeklyPct = state.autopilot?.agent?.objectiveWeeklyPct,
                    )
                }
            }
        }
    }

    HowKavixWorksCard(appear(Modifier, 3))

    // The demo balance and demo currency feed the growth card only when the record source is an
    // Account source flagged as demo. Every other source uses the broker figures' balance with the
    // screen currency. A balance that is not numeric is passed as null.
    val recordIsDemo = recordSource is HomeRecordSource.Account && recordSource.demo
    HomeGrowthCard(
        recordSource, record, state.homeRecordLoading,
        if (recordIsDemo) demo?.balance?.toDoubleOrNull() else figures?.balance?.toDoubleOrNull(),
        appear(Modifier, 2), if (recordIsDemo) demo?.currency else currency,
    )

    // Broker live help, when there is any.
    if (liveHelp != null) {
        // The unread support count goes to the help card, which shows only when the caller
        // supplies actions.
        LiveHelpCard(liveHelp, state.supportUnread, appear(Modifier, 2))
    }

    // Offer a free demo while the signed-in account's demo is still fresh.
    if (!demoMode && !state.isGuest && demo != null && demo.fresh) {
        // The offer needs a signed-in user outside demo mode whose demo exists and is still fresh.
        // The start button stays disabled while demoBusy is set, so another start cannot be sent
        // while one is in progress.
        Column(
            appear(Modifier, 2).fillMaxWidth().glass(22.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Try KAVIX AI free on a demo", color = fxText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "A $10,000 KAVIX Terminal demo. KAVIX AI trades it for you 24/7 — watch it work before you connect real money.",
                color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp,
            )
            PrimaryButton("Start free demo", onStartDemo, enabled = !state.demoBusy)
        }
    }

    // ── QUICK ACTIONS ─────────────────────────────────────────
    Row(
        appear(Modifier, 3).fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each quick action gets weight 1f, so the four share the row width equally.
        QuickAction(Icons.Outlined.Radar, "AI Scan", onOpenAi, Modifier.weight(1f))
        QuickAction(Icons.Outlined.SmartToy, "Autopilot", onOpenAutopilot, Modifier.weight(1f))
        QuickAction(Icons.Outlined.QueryStats, "Performance", onOpenPerformance, Modifier.weight(1f))
        QuickAction(Icons.Outlined.WorkspacePremium, "Plans", onOpenPlans, Modifier.weight(1f))
    }

    // KAVIX Terminal, one link.
    TerminalLinkRow(onOpenTerminal, appear(Modifier, 3))

    // Guests have no account, so there is no live data to show; point them at
    // onboarding instead.
    if (state.isGuest) {
        // Guests get this text card instead of any account figures. The earlier branches already
        // kept them out of demo mode and the status card.
        Column(
            appear(Modifier, 4).fillMaxWidth().glass(16.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text("Get started", color = fxText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "Create your free account (name, email, phone) to connect MT5, choose a plan and switch Autopilot on. Nothing here is a balance or a result until your own account is connected.",
                color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp,
            )
        }
    }

    // Trade-capable terminal login warning for the connected account.
    val accessWarning = if (demoMode) null else connection?.accessWarning
    if (accessWarning != null) {
        Column(
            appear(Modifier, 4)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(fxAmberSoft)
                .border(1.dp, fxAmberLine, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text("Trade-capable terminal login detected", color = fxGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // When the execution tile is amber, a sentence is added saying execution stays locked.
            // Otherwise the broker's warning text shows alone.
            Text(
                accessWarning + if (execution.amber) " KAVIX execution remains locked." else "",
                color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp,
            )
        }
    }

    // The prompt is skipped when the connect card is in the stack and setup is pending with no
    // connection and no check running. In that case the stack's connect action already calls
    // onFinishSetup. The CONNECT_MT5 coach mark is attached here only when verification is pending
    // and the stack has no connect card.
    if (!demoMode && state.setupPending && !(journeyConnectsFromHere && connectActionPendingVerification)) {
        // Finish-setup prompt while onboarding is pending.
        Column(
            appear(Modifier, 4)
                .then(
                    if (connectActionPendingVerification && !journeyConnectsFromHere)
                        Modifier.coachMark(UserGuide.Mark.CONNECT_MT5)
                    else Modifier,
                )
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(fxSurfaceAlt)
                .border(1.dp, fxAccent, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Finish setup", color = fxText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The connect step is mentioned only when nothing is connected and no check is
            // running. During a check, or once connected, the text lists just the remaining steps.
            Text(
                if (connection == null && !checking)
                    "Connect MT5, set your risk limits and switch on Autopilot — step by step, defaults filled in."
                else
                    "Set your risk limits and switch on Autopilot — step by step, defaults filled in.",
                color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp,
            )
            WebButton("Continue setup", primary = true, onClick = onFinishSetup)
        }
    }

    // Connect button picked by homeConnectButton, so its label and tone
    // follow the same state as the journey ladder above.
    if (connectButton != null) {
        // Unlike the stack's connect action, this button always calls onConnect and never
        // onFinishSetup.
        WebButton(
            connectButton.label, primary = connectButton.primary,
            onClick = onConnect,
            modifier = appear(Modifier, 4).coachMark(UserGuide.Mark.CONNECT_MT5),
        )
    }

    // Connected-account reading, folded: broker statement and connection
    // statements.
    if (!demoMode && connection != null) {
        AccountDetailsFold(appear(Modifier, 5)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionHeader("Broker statement", "The broker's own statement")
                Column(
                    Modifier.fillMaxWidth().glass(22.dp).padding(horizontal = 14.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Figures stay masked while hidden.
                    val hide = hiddenState.value
                    // While figures are hidden every amount becomes the same mask. Otherwise
                    // missing or unformattable values show a dash.
                    fun shown(value: String?) = if (hide) "••••••" else KavixFigures.money(value, currency) ?: "—"
                    // Profit or loss colouring applies only when figures are visible and the P/L
                    // parses to a non-zero number. Hidden, zero or unparsable values use the plain
                    // text colour.
                    val floatingPnl = figures?.floatingPnl?.toDoubleOrNull()
                    SummaryRow(Icons.Outlined.AccountBalanceWallet, "Balance", shown(figures?.balance), null, fxText, true)
                    SummaryRow(Icons.Outlined.Savings, "Equity", shown(figures?.equity), null, fxBlue, true)
                    SummaryRow(
                        Icons.AutoMirrored.Outlined.TrendingUp, "Floating P/L", shown(figures?.floatingPnl), null,
                        if (!hide && floatingPnl != null && floatingPnl != 0.0) toneOf(floatingPnl) else fxText, true,
                    )
                    // The position count is masked too, even though it is not money, so hiding
                    // leaves no figure readable.
                    SummaryRow(
                        Icons.Outlined.Layers, "Open positions",
                        if (hide) "••••••" else figures?.openPositions?.toString() ?: "—",
                        null, fxText, false,
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionHeader("Connection", connection.brokerName)
                Column(
                    Modifier.fillMaxWidth().glass(22.dp).padding(horizontal = 14.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The trailing flag is true for every row except the last, the same pattern
                    // DemoPositionRow follows with index < lastIndex.
                    HealthRow(Icons.Outlined.SmartToy, "KAVIX AI", ai, true)
                    HealthRow(Icons.Outlined.Shield, "Execution", execution, true)
                    HealthRow(Icons.Outlined.AccountBalanceWallet, "Broker", broker, true)
                    HealthRow(Icons.Outlined.Timeline, "Feed", feed, false)
                }
            }
            // The fold ends with an Autopilot shortcut that uses the same callback as the quick
            // action.
            WebButton("Open Autopilot", primary = false, onClick = onOpenAutopilot)
        }
    }

    // Demo view: open trades, account summary, AI state and a connect prompt.
    if (demoMode && demo != null) {
        val demoCur = demo.currency
        val pnl = demo.floatingPnl?.toDoubleOrNull()
        if (demo.positions.isNotEmpty()) {
            Column(appear(Modifier, 5), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                SectionHeader("Open trades", "KAVIX demo · every trade carries a stop loss")
                Column(Modifier.fillMaxWidth().glass(22.dp).padding(horizontal = 14.dp, vertical = 4.dp)) {
                    // At most eight positions are listed. For example, with 11 open positions rows
                    // 0 to 7 show, and only row 7 gets false as its last argument.
                    val shown = demo.positions.take(8)
                    shown.forEachIndexed { index, position ->
                        DemoPositionRow(position, demoCur, index < shown.lastIndex)
                    }
                }
            }
        }
        Column(appear(Modifier, 5), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            SectionHeader("Demo account summary", "KAVIX Terminal ledger · virtual money")
            Column(
                Modifier.fillMaxWidth().glass(22.dp).padding(horizontal = 14.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                fun money(v: String?) = KavixFigures.money(v, demoCur) ?: "—"
                SummaryRow(Icons.Outlined.AccountBalanceWallet, "Balance", money(demo.balance), null, fxText, true)
                SummaryRow(Icons.Outlined.Savings, "Equity", money(demo.equity), null, fxBlue, true)
                SummaryRow(
                    Icons.AutoMirrored.Outlined.TrendingUp, "Floating P/L", money(demo.floatingPnl), null,
                    if (pnl != null && pnl != 0.0) toneOf(pnl) else fxText, true,
                )
                SummaryRow(Icons.Outlined.Layers, "Open positions", demo.openPositions?.toString() ?: "—", null, fxText, false)
            }
        }
        Column(appear(Modifier, 6), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            SectionHeader("KAVIX AI on this demo")
            Column(
                Modifier.fillMaxWidth().glass(22.dp).padding(horizontal = 14.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The halted state takes precedence over aiOn in the label. The second HomeTile
                // argument follows only aiOn, so a halted demo whose aiOn is true shows "Stopped"
                // with false there.
                HealthRow(
                    Icons.Outlined.SmartToy, "AI mode",
                    HomeTile(
                        if (demo.halted) "Stopped" else if (demo.aiOn) "Autopilot ON" else "Autopilot OFF",
                        !demo.aiOn,
                    ),
                    true,
                )
                HealthRow(Icons.Outlined.Shield, "Execution", HomeTile("Virtual money · KAVIX servers", false), true)
                // This row's trailing flag is true only when a timeframe row follows it, which
                // keeps the flag false on whichever row ends the list.
                HealthRow(
                    Icons.Outlined.Timeline, "Watching",
                    HomeTile(demo.watching?.let { "$it instruments" } ?: "—", demo.watching == null),
                    demo.timeframe != null,
                )
                demo.timeframe?.let {
                    HealthRow(Icons.Outlined.Speed, "Timeframe", HomeTile(it, false), false)
                }
            }
        }
        // The demo view offers a broker connection only when none exists. A connected user in the
        // demo view sees no such prompt.
        if (connection == null) {
            Column(
                appear(Modifier, 6).fillMaxWidth().glass(22.dp).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Ready for real? Connect your broker", color = fxText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "Link your MT5 and the same KAVIX AI trades your own account within your risk limits. The demo stays here for you to explore.",
                    color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp,
                )
                WebButton("Connect your broker", primary = false, onClick = onConnect)
            }
        }
    }

    // What KAVIX may do on the shown account, inside a dashed outline.
    val dashed = fxBorder
    Column(
        appear(Modifier, 7)
            .fillMaxWidth()
            .glass(20.dp)
            .drawBehind {
                // The dash intervals are raw pixel lengths, 9 on and 7 off, and are not converted
                // from dp. The stroke width and corner radius are converted from dp for the
                // current density. The radius uses the same 20.dp value passed to glass.
                val stroke = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(9f, 7f)),
                )
                drawRoundRect(color = dashed, cornerRadius = CornerRadius(20.dp.toPx()), style = stroke)
            }
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The branches are checked in order: demo mode first, then no connection, then a locked
        // execution tile. In the last branch connection is smart-cast to non-null by the earlier
        // check. For example, a connected real account with an amber execution tile reads "No
        // orders can be sent".
        Text(
            when {
                demoMode -> "KAVIX AI trades this demo for you"
                connection == null -> "Your activity starts here"
                execution.amber -> "No orders can be sent"
                else -> "Autopilot may place ${accountKindWord(connection.accountKind)} orders"
            },
            color = fxText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
            letterSpacing = KavixType.snug, textAlign = TextAlign.Center,
        )
        Text(
            when {
                // The body text follows the same branch order as the title above, so each title
                // always pairs with its matching explanation.
                demoMode -> "On the KAVIX servers, 24/7, with virtual money — the same account and history as in KAVIX Terminal. Demo results are not a promise of real results."
                connection == null -> "Your trades, results and AI activity appear here once your MT5 account is linked."
                execution.amber -> "KAVIX is watching this account and placing nothing."
                else -> "With Autopilot on, KAVIX AI opens and closes trades on this account only inside your plan's limits, each with a stop loss. You can pause it, or use the emergency stop, on the Autopilot screen at any time."
            },
            color = fxMuted, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp,
        )
    }
}
