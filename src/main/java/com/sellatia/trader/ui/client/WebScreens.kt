/*
 * Composes the Home, Trading and Performance pages from a read-only ClientState. All user actions
 * leave through callbacks, so the state changes elsewhere and each page recomposes with the new
 * value. Every page wraps its content in WebPage with a busy flag and a refresh action. Home keeps
 * two minute-based loops alive while it is shown. Trading reports chart visibility on entry and
 * exit, and Performance reloads records when the shown account or period changes.
 */
package com.sellatia.trader.ui.client

import kotlinx.coroutines.delay
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.LinkedAccount
import com.sellatia.trader.data.aiModeTile
import com.sellatia.trader.data.brokerTile
import com.sellatia.trader.data.executionTile
import com.sellatia.trader.data.marketDataTile
import com.sellatia.trader.ui.EmptyState
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import java.time.LocalTime

/** Loads the Record card, then reloads it every minute until cancelled. */
private suspend fun webHomeRecordLoop(onLoadRecord: () -> Unit) {
    // Loads first and waits after, so the card fills immediately on entry. The loop only ends when
    // the coroutine is cancelled during delay.
    while (true) {
        onLoadRecord()
        // 60 * 1000 ms is one minute between reloads.
        delay(60 * 1000L)
    }
}

/** The Home page: the shown account, its onboarding state, live trades and the record. */
@Composable
fun WebHome(
    state: ClientState,
    onConnect: () -> Unit,
    onOpenCopilot: () -> Unit,
    onOpenAutopilot: () -> Unit,
    onRefreshState: () -> Unit,
    onStartSetup: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenPortfolio: () -> Unit,
    onOpenMarketTrade: () -> Unit,
    onEnableAutopilot: () -> Unit,
    onCheckActivation: () -> Unit,
    onOpenSupport: () -> Unit,
    onLiveTradesVisible: (Boolean) -> Unit,
    onStartDemo: () -> Unit,
    onDemoAutopilot: (Boolean) -> Unit,
    onOpenWebTerminal: () -> Unit,
    onOpenDemoPortfolio: () -> Unit,
    liveHelp: LiveHelpActions,
    onLoadHomeRecord: () -> Unit,
) {
    // Null when no account is linked; connection?.figures below then passes null too.
    val connection = state.linkedConnection
    // True while either connection list is still unloaded. For example, broker loaded but direct
    // not gives true, and all four tiles receive that same flag.
    val loading = !state.brokerConnectionsLoaded || !state.directConnectionsLoaded
    // rememberSaveable keeps the hidden toggle across configuration changes; the state object
    // itself is handed down so the content can flip it.
    val hidden = rememberSaveable { mutableStateOf(false) }
    // The greeting follows the clock; the hour is re-read every minute.
    val hour = produceState(LocalTime.now().hour) {
        while (true) {
            delay(60_000)
            value = LocalTime.now().hour
        }
    }
    // Keyed on Unit, so the record loop starts once per entry into composition and is cancelled
    // when Home leaves it.
    LaunchedEffect(Unit) { webHomeRecordLoop(onLoadHomeRecord) }
    // state.busy and onRefreshState go to WebPage; everything Home shows is inside WebHomeContent.
    WebPage(state.busy, onRefreshState) {
        // Currency falls back to "USD" when viewCurrency is null. checking is forced false for
        // guests, and connecting is true only while the link is in the Connecting state.
        WebHomeContent(
            state = state,
            onOpenMarkets = onOpenMarketTrade,
            onOpenAutopilot = onOpenAutopilot,
            onOpenPlans = onOpenPlans,
            connection = connection,
            onLoadRecord = onLoadHomeRecord,
            onStartDemo = onStartDemo,
            onDemoAutopilot = onDemoAutopilot,
            onOpenTerminal = onOpenWebTerminal,
            onOpenDemoHistory = onOpenDemoPortfolio,
            checking = state.linkChecking && !state.isGuest,
            connecting = state.link is LinkedAccount.Connecting,
            currency = state.viewCurrency ?: "USD",
            hiddenState = hidden,
            onFinishSetup = onStartSetup,
            onConnect = onConnect,
            onTurnOnAutopilot = onEnableAutopilot,
            onCheckActivation = onCheckActivation,
            onOpenSupport = onOpenSupport,
            onLiveTradesVisible = onLiveTradesVisible,
            figures = connection?.figures,
            liveHelp = liveHelp,
            hourState = hour,
            onOpenAi = onOpenCopilot,
            onOpenPerformance = onOpenPortfolio,
            execution = executionTile(connection, loading),
            ai = aiModeTile(connection, loading),
            broker = brokerTile(connection, loading),
            feed = marketDataTile(connection, loading),
        )
    }
}

/** The Trading page: the broker's markets with the selected symbol's chart, the AI scan and its activity. */
@Composable
fun WebTrading(
    state: ClientState,
    onSelectSymbol: (String) -> Unit,
    onSelectTimeframe: (String) -> Unit,
    onBrokerScan: () -> Unit,
    onOpenChat: (String?) -> Unit,
    onRefreshState: () -> Unit,
    onConnect: () -> Unit,
    onLiveTradesVisible: (Boolean) -> Unit,
    onChartVisible: (Boolean) -> Unit,
    plan: PlanActionsOnChart? = null,
) {
    // Null means no linked account, which switches the page to the connect card below.
    val connection = state.linkedConnection
    // The chart streams only while this page is composed.
    DisposableEffect(Unit) {
        // Reports true once on entry and false on disposal; the callback captured here is the one
        // used for both.
        onChartVisible(true)
        onDispose { onChartVisible(false) }
    }
    // The page counts as busy during a general refresh and also while broker markets are loading.
    WebPage(state.busy || state.brokerMarketLoading, onRefreshState) {
        WebHeading("Trading", "Your broker's markets, live, and what KAVIX AI reads in them.")
        // return@WebPage leaves only the content lambda, so without a connection no scan button,
        // markets, live trades or chat button are drawn.
        if (connection == null) {
            EmptyCard(
                if (state.link is LinkedAccount.Connecting) "Connecting your MT5 account…" else "Connect MT5 to see your markets",
                "Quotes, charts and the AI scan come from your own broker once your MT5 account is linked.",
                action = { WebButton("Connect MT5", true, onConnect) },
            )
            return@WebPage
        }
        // Builds the feed-text holder and calls its Content with it as receiver.
        with(CleanMarketsFeedText(connection, state)) { Content() }
        // Only the label changes while a scan runs; the button stays wired to onBrokerScan.
        WebButton(
            if (state.brokerAiLoading) "Scanning…" else "Scan my market now", true, onBrokerScan,
            Modifier.coachMark(UserGuide.Mark.AI_SCAN),
        )
        state.brokerAiError?.let { Text(it, color = fxBear, fontSize = 13.sp) }
        // A scan that found nothing shows a short line; otherwise it shows the plan count and
        // verdict. Both end with the completion clock time.
        state.brokerAiScan?.let { scan ->
            Text(
                if (scan.concludedNoOpportunity) "Last scan: no setup met your rules · ${clockTime(scan.completedAt)}"
                else "Last scan: ${scan.plans.size} plan(s) · ${scan.verdict} · ${clockTime(scan.completedAt)}",
                color = fxMuted, fontSize = 13.sp,
            )
        }
        // A null universe or null eligible list both become an empty list.
        val rows = state.brokerAiUniverse?.eligible.orEmpty()
        // The market error is shown in gold whether or not any rows exist.
        state.brokerMarketError?.let { Text(it, color = fxGold, fontSize = 13.sp) }
        if (rows.isEmpty()) {
            EmptyState("No markets yet", "Your broker's symbols appear here once KAVIX has read them. Pull down to refresh.")
        } else {
            // The stored symbol is kept only if some row has that canonicalSymbol. With "EURUSD"
            // stored but rows GBPUSD and XAUUSD, GBPUSD is chosen; null also picks the first row,
            // which exists because rows is non-empty here.
            val selected = state.selectedSymbol?.takeIf { s -> rows.any { it.canonicalSymbol == s } } ?: rows.first().canonicalSymbol
            with(CleanMarketsSectionContent(rows, state, selected, onSelectSymbol, onSelectTimeframe)) { Content() }
            // The chat opens pre-filled with a question about the symbol that is actually
            // selected, not the stored one.
            WebButton("Ask KAVIX AI about $selected", false, { onOpenChat("How does $selected look right now?") })
            // The opportunity card needs both a non-null plan and at least one market row.
            plan?.let { OpportunityCard(state, it) }
        }
        // Live trades appear whenever a connection exists, even with no market rows.
        LiveTradesBox(state, state.viewCurrency ?: "USD", false, onLiveTradesVisible)
        // An empty activity list is treated like null; otherwise the first ten entries become
        // cards.
        state.brokerAiActivity?.takeIf { it.isNotEmpty() }?.let { PremiumEventCards(it.take(10)) }
        WebButton("Chat with KAVIX AI", false, { onOpenChat(null) })
    }
}

/** The Performance page: the shown account's record, then its ledger. */
@Composable
fun WebPerformance(
    state: ClientState,
    onLoadRecords: () -> Unit,
    onRefreshState: () -> Unit,
    onSelectPeriod: (Int) -> Unit,
    onSelectAccountView: (AccountView) -> Unit,
) {
    // Read once per composition and used both as the reload key and to pick the demo flag.
    val view = state.shownAccount
    // Reload whenever the shown account or the period changes.
    LaunchedEffect(view, state.performanceDays) { onLoadRecords() }
    // A refresh runs onRefreshState first and then onLoadRecords, so records reload even when the
    // state refresh does not trigger them.
    WebPage(state.busy, { onRefreshState(); onLoadRecords() }) {
        // The second argument is true only when the DEMO view is shown.
        WebPerformanceSection(
            state, view == AccountView.DEMO, state.performance, view, onSelectAccountView, onSelectPeriod, onLoadRecords,
        )
        // Null or empty transactions skip the header and group entirely.
        state.transactions?.takeIf { it.isNotEmpty() }?.let { rows ->
            SectionHeader("Transactions", "Deposits, withdrawals and fees on your ledger")
            InsetGroup {
                // At most 20 rows are shown. The divider is drawn only before the second and later
                // rows, so none leads the group.
                rows.take(20).forEachIndexed { i, row ->
                    if (i > 0) Rule()
                    // Type "DEPOSIT" with status "COMPLETED" gives "Deposit · completed".
                    // listOfNotNull drops a null date, and a blank reason becomes null and is
                    // dropped too, so no stray separator remains.
                    InsetRow(
                        label = row.type.lowercase().replaceFirstChar { it.uppercase() } + " · " + row.status.lowercase(),
                        value = cash(row.amount, row.currency),
                        subtext = listOfNotNull(shortDate(row.createdAt), row.reason.takeIf { it.isNotBlank() }).joinToString(" · "),
                    )
                }
            }
        }
        // The transactions error is shown independently of the list, even when older rows are
        // still displayed.
        state.transactionsError?.let { Text(it, color = fxBear, fontSize = 13.sp) }
    }
}
