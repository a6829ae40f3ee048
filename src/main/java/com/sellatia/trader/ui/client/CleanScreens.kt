/*
 * Builds the Autopilot and Account pages of the client screens from ClientState, plus helpers that
 * turn that state into display values. Each page runs inside WebPage with the busy flag and a
 * refresh callback, and lays out sections that other composables draw. figuresOf picks the demo's
 * or the linked account's numbers, and both pages use it. The Autopilot page reports its
 * visibility through onLiveTradesVisible while it shows. The Account page keeps one piece of local
 * state: whether the disconnect confirmation is open.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AutopilotCore
import com.sellatia.trader.data.BrokerAiUniverseEntry
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.CoreTone
import com.sellatia.trader.data.DemoWords
import com.sellatia.trader.data.LinkedAccount
import com.sellatia.trader.data.LiveTradesRules
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.accountKindWord
import com.sellatia.trader.data.autopilotCore
import com.sellatia.trader.ui.ProfessionalChart
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSelected
import com.sellatia.trader.ui.fxText
import java.util.Locale

/**
 * Returns balance, equity, open positions, currency and a fifth text value. The demo's figures are
 * used only when the demo view is chosen and a demo exists, and there the fifth value is "demo"
 * when readAt is 0.
 */
internal fun figuresOf(state: ClientState): Figures {
    val demo = state.demo
    if (state.shownAccount == AccountView.DEMO && demo != null) {
        // Any other case, including the demo view with no demo, falls through to the linked
        // account.
        return Figures(demo.balance, demo.equity, demo.openPositions, demo.currency, if (demo.readAt == 0L) "demo" else null)
    }
    val connection = state.linkedConnection
    val figures = connection?.figures
    // Without a connection every figure is null and the fifth value is "account". With a
    // connection but no figures it is the broker name. Once figures exist it is null.
    return Figures(
        figures?.balance, figures?.equity, figures?.openPositions, state.viewCurrency,
        if (figures == null) connection?.brokerName ?: "account" else null,
    )
}

/** "3 / 10" trades used today, or the count alone; null before the trader status is read. */
internal fun tradesToday(st: ClientState): String? {
    // Null when no trader status is read or no used count is known.
    val today = st.traderToday ?: return null
    val used = today.tradesUsed ?: return null
    // Used 3 with 10 allowed gives "3 / 10", and used 3 with no allowance gives "3".
    return today.tradesAllowed?.let { "$used / $it" } ?: "$used"
}

/** The day's loss budget as "spent of limit" with the share used; null without a budget. */
internal fun dailyLoss(st: ClientState): Pair<String, Float>? {
    val today = st.traderToday ?: return null
    // An unparseable, zero or negative budget gives null, which also keeps the division below from
    // dividing by zero.
    val budget = today.riskBudget?.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
    // Spend that cannot be parsed counts as 0.
    val used = today.riskUsed?.toDoubleOrNull() ?: 0.0
    val currency = st.viewCurrency
    // Both amounts go back to text as doubles before formatting. The share is clamped, so spend 25
    // of budget 100 gives 0.25, and spend 150 of 100 gives 1.
    return "${cash(used.toString(), currency)} of ${cash(budget.toString(), currency)}" to
        (used / budget).toFloat().coerceIn(0f, 1f)
}

/** The live-trades sync state of the linked account, as a small pill. */
@Composable
internal fun Mt5SyncPill(state: ClientState, modifier: Modifier = Modifier) {
    // The text is derived from the last update time, the current clock and the reconnect flag.
    val text = LiveTradesRules.status(state.liveTradesUpdatedAt, System.currentTimeMillis(), state.liveTradesReconnecting)
    // Gold while reconnecting or before any update, green otherwise.
    val tone = if (state.liveTradesReconnecting || state.liveTradesUpdatedAt == null) fxGold else fxBull
    Row(
        modifier.clip(RoundedCornerShape(50)).background(tone.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(6.dp).background(tone, CircleShape))
        Text(text, color = tone, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The profile row: initials, name and e-mail state. */
@Composable
internal fun ColumnScope.ProfileInset(onOpenProfile: () -> Unit, initials: String, email: String, state: ClientState) {
    // A blank e-mail is passed on as null.
    with(CleanAccountRowContent(onOpenProfile, initials, email.ifBlank { null }, state)) { invoke() }
}

/** The market rows of the Trading page. */
@Composable
internal fun ColumnScope.CleanMarketsInsetContent(
    rows: List<BrokerAiUniverseEntry>,
    state: ClientState,
    selected: String,
    onSelectSymbol: (String) -> Unit,
    onSelectTimeframe: (String) -> Unit,
) {
    with(CleanMarketsRowContent(rows, state, selected, onSelectSymbol, onSelectTimeframe)) { invoke() }
}

/** The selected symbol's quote, timeframe chips and chart. */
@Composable
internal fun SymbolDetail(state: ClientState, symbol: String, brokerSymbol: String, onSelectTimeframe: (String) -> Unit) {
    // The quote is looked up by the app symbol, while the broker symbol is only shown.
    val quote = state.brokerMarketQuotes[symbol]?.quote
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The fallback order is the quote, then the quote error, then a waiting line.
        Text(
            quote?.let { "$brokerSymbol · bid ${it.bid} · ask ${it.ask}" } ?: (state.brokerQuoteError ?: "$brokerSymbol · waiting for a quote"),
            color = fxMuted, fontSize = 13.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The timeframe list is fixed. The match ignores case, so a stored "1h" still
            // highlights "1H".
            listOf("5m", "15m", "1H", "4H", "1D").forEach { tf ->
                val on = tf.equals(state.chartTimeframe, ignoreCase = true)
                Text(
                    tf,
                    Modifier.clip(RoundedCornerShape(50)).background(if (on) fxSelected else fxBorder.copy(alpha = 0.3f))
                        .clickable { onSelectTimeframe(tf) }.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (on) fxAccent else fxText, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // An empty candle list shows the unavailable message when there is one, else a loading
        // line.
        if (state.candles.isEmpty()) {
            Text(state.candlesUnavailable ?: "Loading the chart…", color = fxMuted, fontSize = 13.sp)
        } else {
            // The bid is passed to the chart only when it parses as a number.
            ProfessionalChart(state.candles, null, quote?.bid?.toDoubleOrNull(), null, Modifier.fillMaxWidth().height(220.dp))
        }
    }
}

/**
 * The Autopilot page: the status reactor, the switch, risk, today's limits, open positions,
 * recent activity and the stop controls; the demo's switch in the demo view.
 */
@Composable
fun CleanAutopilot(
    state: ClientState,
    onLoadPackages: () -> Unit,
    onToggleAutopilot: (Boolean) -> Unit,
    onStopTrading: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenCopilot: () -> Unit,
    onRefreshState: () -> Unit,
    onOpenPortfolio: () -> Unit,
    onOpenPackages: () -> Unit,
    onCheckActivation: () -> Unit,
    onOpenSupport: () -> Unit,
    onStartDemoAutopilot: () -> Unit,
    onDemoAutopilot: (Boolean) -> Unit,
    onOpenWebTerminal: () -> Unit,
    onLiveTradesVisible: (Boolean) -> Unit,
    onOpenDemoPortfolio: () -> Unit,
    onOpenDetails: (() -> Unit)? = null,
) {
    // Keyed on Unit, so packages load once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onLoadPackages() }
    val connection = state.linkedConnection
    val demo = state.demo
    val agent = state.autopilot?.agent
    // The demo view needs the demo chosen, a demo present and a signed-in user. A guest always
    // gets the live account view.
    val demoView = state.shownAccount == AccountView.DEMO && demo != null && !state.isGuest
    // The demo view tells the demo's own Autopilot, as its switch does.
    val core = if (demoView && demo != null) {
        // Halted is checked before aiOn, so a halted demo shows STOPPED even when its AI flag is
        // on.
        AutopilotCore(if (demo.halted) CoreTone.STOPPED else if (demo.aiOn) CoreTone.ON else CoreTone.OFF, DemoWords.aiPill(demo), DemoWords.body(demo))
    } else autopilotCore(
        connection, agent?.status, agent?.haltReason, state.planGate,
        connecting = state.link is LinkedAccount.Connecting, checking = state.linkChecking && !state.isGuest,
        watching = agent?.watchlist?.size, timeframe = agent?.timeframe, realActivationPending = state.realActivationPending,
    )
    // With no account and no demo shown, the setup overview fills the page and scrolls itself.
    if (connection == null && !demoView) return NativeAutopilotOverview(state, onOpenSettings)
    // Everything below is page content, so the busy state and pull-to-refresh cover it.
    WebPage(state.busy, onRefreshState) {
        // The kick value changes whenever the last run time changes, and it is 0 before any run.
        AutopilotHero(core, agent?.lastRunAt?.let(::clockTime), kick = agent?.lastRunAt?.hashCode() ?: 0)
        // The demo branch returns early, so no live-account section is drawn in the demo view.
        if (demoView && demo != null) {
            InsetGroup { CleanAutopilotDemoToggle(demo, state, onStartDemoAutopilot, onDemoAutopilot)(this) }
            Text(DemoWords.body(demo), color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
            WebButton(DemoWords.OPEN, false, onOpenWebTerminal)
            WebButton(DemoWords.HISTORY, false, onOpenDemoPortfolio)
            Text(DemoWords.DISCLAIMER, color = fxMuted, fontSize = 12.sp)
            return@WebPage
        }
        // Lets the sections below use the connection as non-null.
        if (connection == null) return@WebPage
        // An activation is used only when it belongs to the shown connection.
        val activation = state.activation?.takeIf { it.connectionId == connection.id }
        // The waiting card is shown only while real activation is pending for this connection, and
        // it offers no "later" action here.
        if (state.realActivationPending && activation != null) {
            WaitingActivationCard(
                wait = activation, onCheck = onCheckActivation, onSupport = onOpenSupport, onLater = onOpenPortfolio,
                onTurnOn = { onToggleAutopilot(true) }, showLater = false, compact = true,
            )
        }
        InsetGroup { AutopilotSwitch(state, onToggleAutopilot) }
        val packs = state.riskPacks
        // The selected pack is the one whose code equals the stored selection. It is null with no
        // packs or no match.
        val pack = packs?.packs?.firstOrNull { it.code == packs.selected }
        // The name falls back to the Autopilot's package code, then to null.
        val packName = pack?.name ?: state.autopilot?.packageCode
        // The currency falls back to the view currency.
        val packCurrency = packs?.currency ?: state.viewCurrency
        CleanAutopilotStats(agent, pack, packName, packCurrency)
        SectionHeader("Risk", "What one trade and one day may cost")
        // Null when no risk choice is stored.
        val weeklyPct = state.riskChoice?.maxWeeklyLossPct?.toString()
        // The full risk group needs all four values. Otherwise the body is drawn from whichever of
        // them are present.
        if (pack != null && packName != null && packCurrency != null && weeklyPct != null) {
            CleanAutopilotRiskGroup(packName, onOpenPackages, pack, agent, packCurrency, weeklyPct)(this)
        } else {
            InsetGroup(content = CleanAutopilotRiskBody(packName, onOpenPackages, pack, agent, packCurrency, weeklyPct))
        }
        CleanAutopilotRiskText(onOpenPackages)(this)
        SectionHeader("Today's limits")
        // Computed once and shared by the limits and positions sections.
        val figures = figuresOf(state)
        CleanAutopilotLimits(state, state.autopilot, figures, agent)
        SectionHeader("Open positions")
        // The positions list is polled while this page shows.
        androidx.compose.runtime.DisposableEffect(Unit) {
            // Reports the list as visible on entry.
            onLiveTradesVisible(true)
            // The disposer gets the same callback for when the page leaves composition.
            LiveTradesVisibilityDisposer(onLiveTradesVisible)
        }
        CleanAutopilotPositions(state, connection, state.brokerPositions, figures)(this)
        SectionHeader("Recent activity")
        CleanAutopilotEvents(state, agent)
        // The log button appears only when a details callback is given.
        onOpenDetails?.let { WebButton("Autopilot log & controls", false, it) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("Ask KAVIX AI", onOpenCopilot, Modifier.weight(1f))
            SecondaryButton("Performance", onOpenPortfolio, Modifier.weight(1f))
        }
        // The stop controls come last on the page.
        CleanAutopilotStopSection(agent, onToggleAutopilot, state, connection, onStopTrading)(this)
    }
}

/**
 * The Account page: profile, quick actions, the MT5 account, funds, settings and sign-out.
 * Guests are sent to sign-up by the callbacks the shell gives.
 */
@Composable
fun CleanAccount(
    state: ClientState,
    theme: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    onConnect: () -> Unit,
    onOpenPortfolio: () -> Unit,
    onOpenAlerts: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenCopilot: () -> Unit,
    onLogout: () -> Unit,
    onRefreshState: () -> Unit,
    onRegisterBroker: () -> Unit,
    onEnablePlan: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenHowTo: () -> Unit,
    onOpenLegal: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenLiveHelp: () -> Unit,
    onOpenWebTerminal: () -> Unit,
    onOpenPersonalInfo: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenVerification: () -> Unit,
    onDisconnect: ((String) -> Unit)? = null,
    onSelectMt5Account: ((String) -> Unit)? = null,
) {
    val connection = state.linkedConnection
    // Counts as loading until both the broker and the direct connection lists have loaded.
    val loading = !state.brokerConnectionsLoaded || !state.directConnectionsLoaded
    val email = state.user?.email.orEmpty()
    val name = state.profileDetails?.fullName?.takeIf { it.isNotBlank() }
    // Initials come from the first two tokens split on spaces, dots and "@", taken from the full
    // name or else the e-mail. "ab cd" gives "AC", an e-mail "x.y@z" gives "XY", and nothing
    // usable gives "K".
    val initials = (name ?: email).split(' ', '.', '@').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase(Locale.ROOT) }.ifBlank { "K" }
    // The actions row sets this flag, and the dialog below reads and clears it.
    val confirmDisconnect = remember { mutableStateOf(false) }
    WebPage(state.busy, onRefreshState) {
        WebHeading("Account", "Your profile, your MT5 account and how the app behaves.")
        ProfileSection(onOpenPersonalInfo, initials, email, state)
        // The premium profile card is shown only to signed-in users.
        if (!state.isGuest) Column(Modifier.webCard()) { PremiumProfileTabContent(state) }
        QuickActionsSection(onOpenPlans, onEnablePlan, onOpenChat, onOpenGuide)
        SectionHeader("MT5 account")
        ConnectionSection(connection, loading, onConnect, state, onRegisterBroker)
        // Every connected MT5 account; the one shown is picked here.
        val others = state.directConnections.filter { it.status == "CONNECTED" }
        // The picker appears only with a select callback and at least two connected accounts.
        if (onSelectMt5Account != null && others.size > 1) {
            InsetGroup {
                others.forEachIndexed { i, row ->
                    if (i > 0) Rule()
                    // The label joins whichever of broker name and masked login exist. The row of
                    // the shown connection reads "Shown" in the accent colour.
                    InsetRow(
                        label = listOfNotNull(row.brokerName, row.loginMasked).joinToString(" · "),
                        value = if (row.id == connection?.id) "Shown" else "Show",
                        valueColor = if (row.id == connection?.id) fxAccent else fxMuted,
                        onClick = { onSelectMt5Account(row.id) },
                    )
                }
            }
        }
        // The account tiles, details and actions appear only with a linked connection.
        if (connection != null) {
            InsetGroup { ConnectedAccountTiles(connection, loading) }
            InsetGroup { ConnectedAccountDetails(connection) }
            InsetGroup {
                // A disconnect action is passed only for a direct link, wrapped so that it is
                // bound to this connection's id. Other links get null.
                ConnectedAccountActions(
                    state.subscription?.accountsAllowed, state.subscription?.accountsUsed, onRegisterBroker,
                    onDisconnect?.takeIf { connection.isDirectLink }?.let { { it(connection.id) } }, confirmDisconnect,
                )
            }
            // The dialog needs both the flag and a disconnect callback. Confirm clears the flag
            // before disconnecting, and dismiss or Cancel only clear it.
            if (confirmDisconnect.value && onDisconnect != null) {
                AlertDialog(
                    onDismissRequest = { confirmDisconnect.value = false },
                    title = { Text("Disconnect ${connection.brokerName}?") },
                    text = { Text("KAVIX stops reading and trading this MT5 account. Open trades stay at your broker.") },
                    confirmButton = {
                        TextButton(onClick = { confirmDisconnect.value = false; onDisconnect(connection.id) }) {
                            Text("Disconnect", color = fxBear)
                        }
                    },
                    dismissButton = { TextButton(onClick = { confirmDisconnect.value = false }) { Text("Cancel") } },
                )
            }
        }
        SectionHeader("Funds")
        // The funds section gets the same figures as the Autopilot page.
        FundsSection(figuresOf(state), onOpenPortfolio, state, onOpenVerification)
        SectionHeader("Help")
        InsetGroup {
            InsetRow("Ask KAVIX AI", subtext = "Answers about your account and trades", showChevron = true, onClick = onOpenCopilot)
            Rule()
            InsetRow("Support tickets", subtext = "Write to the KAVIX team", showChevron = true, onClick = onOpenSupport)
        }
        SectionHeader("Settings")
        CleanAccountSection(
            state, onOpenAlerts, onOpenSecurity, onOpenPlans, onEnablePlan, onOpenLiveHelp, onOpenWebTerminal,
            onOpenGuide, onOpenHowTo, onOpenLegal, theme, onThemeChange,
        )
        // Sign-out sits at the very end of the page.
        CleanAccountAction(state, onLogout)
    }
}

/** The account type in one word ("Demo", "Real"). */
internal fun kindWord(kind: String): String = accountKindWord(kind)

/** Only a direct (in-app MetaTrader) account can be disconnected from the app. */
private val BrokerConnection.isDirectLink: Boolean get() = com.sellatia.trader.data.isDirect(this)
