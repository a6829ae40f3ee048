package com.sellatia.trader.ui.client

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.core.TradeHorizon
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.data.AiDecision
import com.sellatia.trader.data.KavixActivity
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.CurvePoint
import com.sellatia.trader.data.DailyPnl
import com.sellatia.trader.data.LinkedAccount
import com.sellatia.trader.data.PerformanceReport
import com.sellatia.trader.data.aiModeTile
import com.sellatia.trader.data.brokerTile
import com.sellatia.trader.data.executionTile
import com.sellatia.trader.data.marketDataTile
import com.sellatia.trader.ui.EmptyState
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/** Presses on the equity curve update the hovered point. */
private suspend fun PointerInputScope.equityCurveTaps(
    gutter: Float,
    width: Float,
    n: Int,
    hover: MutableState<Int?>,
) {
    detectTapGestures(onPress = equityTapHandler(gutter, width, n, hover))
}

/** Loads the Record card, then reloads it every minute until cancelled. */
private suspend fun webHomeRecordLoop(onLoadRecord: () -> Unit) {
    while (true) {
        // This runs before the first wait, so the card loads at once.
        onLoadRecord()
        // 60 * 1000 = 60,000 ms. Cancellation ends the loop at this delay.
        delay(60 * 1000L)
    }
}

/** A page of the shell: pull down to refresh, then one scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WebPage(refreshing: Boolean, onRefresh: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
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
    onLinkBroker: LiveHelpActions,
    onLoadDemoPortfolio: () -> Unit,
) {
    val connection = state.linkedConnection
    val loading = !state.brokerConnectionsLoaded || !state.directConnectionsLoaded
    val hidden = rememberSaveable { mutableStateOf(false) }
    // The greeting follows the clock; the hour is re-read every minute.
    val hour = produceState(LocalTime.now().hour) {
        while (true) {
            delay(60_000)
            value = LocalTime.now().hour
        }
    }
    LaunchedEffect(Unit) { webHomeRecordLoop(onLoadDemoPortfolio) }
    WebPage(state.busy, onRefreshState) {
        WebHomeContent(
            state = state,
            onOpenMarkets = onOpenMarketTrade,
            onOpenAutopilot = onOpenAutopilot,
            onOpenPlans = onOpenPlans,
            connection = connection,
            onLoadRecord = onLoadDemoPortfolio,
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
            liveHelp = onLinkBroker,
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
    val connection = state.linkedConnection
    // The chart streams only while this page is composed.
    DisposableEffect(Unit) {
        onChartVisible(true)
        onDispose { onChartVisible(false) }
    }
    WebPage(state.busy || state.brokerMarketLoading, onRefreshState) {
        WebHeading("Trading", "Your broker's markets, live, and what KAVIX AI reads in them.")
        if (connection == null) {
            EmptyCard(
                if (state.link is LinkedAccount.Connecting) "Connecting your MT5 account…" else "Connect MT5 to see your markets",
                "Quotes, charts and the AI scan come from your own broker once your MT5 account is linked.",
                action = { WebButton("Connect MT5", true, onConnect) },
            )
            return@WebPage
        }
        with(CleanMarketsFeedText(connection, state)) { Content() }
        WebButton(
            if (state.brokerAiLoading) "Scanning…" else "Scan my market now", true, onBrokerScan,
            Modifier.coachMark(UserGuide.Mark.AI_SCAN),
        )
        state.brokerAiError?.let { Text(it, color = fxBear, fontSize = 13.sp) }
        state.brokerAiScan?.let { scan ->
            Text(
                if (scan.concludedNoOpportunity) "Last scan: no setup met your rules · ${clockTime(scan.completedAt)}"
                else "Last scan: ${scan.plans.size} plan(s) · ${scan.verdict} · ${clockTime(scan.completedAt)}",
                color = fxMuted, fontSize = 13.sp,
            )
        }
        val rows = state.brokerAiUniverse?.eligible.orEmpty()
        state.brokerMarketError?.let { Text(it, color = fxGold, fontSize = 13.sp) }
        if (rows.isEmpty()) {
            EmptyState("No markets yet", "Your broker's symbols appear here once KAVIX has read them. Pull down to refresh.")
        } else {
            val selected = state.selectedSymbol?.takeIf { s -> rows.any { it.canonicalSymbol == s } } ?: rows.first().canonicalSymbol
            with(CleanMarketsSectionContent(rows, state, selected, onSelectSymbol, onSelectTimeframe)) { Content() }
            WebButton("Ask KAVIX AI about $selected", false, { onOpenChat("How does $selected look right now?") })
            plan?.let { OpportunityCard(state, it) }
        }
        LiveTradesBox(state, state.viewCurrency ?: "USD", false, onLiveTradesVisible)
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
    val view = state.shownAccount
    // Reload whenever the shown account or the period changes.
    LaunchedEffect(view, state.performanceDays) { onLoadRecords() }
    WebPage(state.busy, { onRefreshState(); onLoadRecords() }) {
        WebPerformanceSection(
            state, view == AccountView.DEMO, state.performance, view, onSelectAccountView, onSelectPeriod, onLoadRecords,
        )
        state.transactions?.takeIf { it.isNotEmpty() }?.let { rows ->
            SectionHeader("Transactions", "Deposits, withdrawals and fees on your ledger")
            InsetGroup {
                rows.take(20).forEachIndexed { i, row ->
                    if (i > 0) Rule()
                    InsetRow(
                        label = row.type.lowercase().replaceFirstChar { it.uppercase() } + " · " + row.status.lowercase(),
                        value = cash(row.amount, row.currency),
                        subtext = listOfNotNull(shortDate(row.createdAt), row.reason.takeIf { it.isNotBlank() }).joinToString(" · "),
                    )
                }
            }
        }
        state.transactionsError?.let { Text(it, color = fxBear, fontSize = 13.sp) }
    }
}

/** The chart's AI-plan actions: pick a horizon, find a plan, check its risk, place it on the practice account. */
class PlanActionsOnChart(
    val onSelectHorizon: (TradeHorizon) -> Unit,
    val onFind: () -> Unit,
    val onCheckRisk: () -> Unit,
    val onPracticeTrade: () -> Unit,
)

/** KAVIX AI's plan for the selected symbol, the risk engine's verdict on it and the practice fill. */
@Composable
private fun OpportunityCard(state: ClientState, actions: PlanActionsOnChart) {
    val plan = state.plan
    val decision = state.decision
    Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("KAVIX AI plan", color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        WebChips(TradeHorizon.entries.map { it.label }, TradeHorizon.entries.indexOf(state.horizon)) {
            actions.onSelectHorizon(TradeHorizon.entries[it])
        }
        Text(state.horizon.blurb, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
        state.planRejectedReason?.let { Text(it, color = fxGold, fontSize = 13.sp) }
        if (plan != null) {
            Text(
                "${plan.symbol} · ${plan.timeframe} · ${plan.decision.name.replace('_', ' ')} · confidence ${plan.confidence.toPlainString()}%",
                color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                listOfNotNull(
                    plan.entryLow?.let { "Entry $it" + (plan.entryHigh?.let { h -> "–$h" } ?: "") },
                    plan.stopLoss?.let { "SL $it" }, plan.takeProfit1?.let { "TP $it" }, plan.takeProfit2?.let { "TP2 $it" },
                ).joinToString(" · "),
                color = fxMuted, fontSize = 13.sp,
            )
            Text(plan.explanation, color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
        val looking = state.activity == KavixActivity.SCANNING || state.activity == KavixActivity.ANALYSING
        WebButton(if (looking) "Looking…" else "Find an opportunity", plan == null, actions.onFind)
        if (plan != null && plan.decision != AiDecision.NO_TRADE) WebButton("Check risk", decision == null, actions.onCheckRisk)
        decision?.let { d ->
            Text(
                "Risk engine: ${d.status.replace('_', ' ').lowercase()} · ${d.approvedQuantity ?: "—"} lot · risk ${d.riskAmount ?: "—"} (${d.riskPct ?: "—"}%)",
                color = if (d.blockingReason == null) fxBull else fxBear, fontSize = 13.sp,
            )
            d.blockingReason?.let { Text(it.detail, color = fxBear, fontSize = 12.5.sp) }
            if (d.blockingReason == null && d.approvedQuantity != null) WebButton("Place practice trade", true, actions.onPracticeTrade)
        }
        state.lastFill?.let {
            Text(
                "Practice order ${it.status.lowercase()}: ${it.side} ${it.filledQuantity} ${it.symbol} at ${it.averageFillPrice ?: "market"}",
                color = fxText, fontSize = 13.sp,
            )
        }
    }
}

/** With no account linked, the demo's history is the one record on offer. */
@Composable
internal fun connectAccountAction(state: ClientState, onSelectView: (AccountView) -> Unit) =
    WebPerformanceDemoSlot(state, onSelectView)()

/** A press on the curve marks the nearest point until the finger lifts. */
internal fun equityTapHandler(
    gutter: Float,
    width: Float,
    n: Int,
    hover: MutableState<Int?>,
): suspend PressGestureScope.(Offset) -> Unit = { at ->
    if (n > 0) {
        val span = (width - gutter).coerceAtLeast(1f)
        hover.value = (((at.x - gutter) / span) * (n - 1)).roundToInt().coerceIn(0, n - 1)
        tryAwaitRelease()
        hover.value = null
    }
}

/**
 * The growth chart: the record's cumulative P&L (on top of the starting balance when [absolute]),
 * a press shows the point under the finger.
 */
@Composable
internal fun GrowthChartCard(record: PerformanceReport, curve: List<CurvePoint>, balance: Double?, absolute: Boolean) {
    val currency = localCashCurrency.current
    val base = if (absolute) record.startingBalance ?: balance?.let { it - (curve.lastOrNull()?.cumulative ?: 0.0) } else null
    val values = curve.map { it.cumulative + (base ?: 0.0) }.ifEmpty { record.equityCurve }
    val hover = remember { mutableStateOf<Int?>(null) }
    val line = if ((values.lastOrNull() ?: 0.0) >= (values.firstOrNull() ?: 0.0)) fxBull else fxBear
    val gutter = with(LocalDensity.current) { 8.dp.toPx() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val shownAt = hover.value
        Text(
            if (shownAt != null && shownAt in values.indices) {
                cash(values[shownAt].toString(), currency) + (curve.getOrNull(shownAt)?.at?.let { " · ${shortDate(it)}" } ?: "")
            } else "${values.size} closed trade(s) on the curve",
            color = fxMuted, fontSize = 12.5.sp,
        )
        if (values.size < 2) return@Column
        Canvas(
            Modifier.fillMaxWidth().height(160.dp).pointerInput(values.size) { equityCurveTaps(gutter, size.width.toFloat(), values.size, hover) },
        ) {
            val lo = values.min()
            val hi = values.max().let { if (it == lo) lo + 1.0 else it }
            val step = (size.width - gutter) / (values.size - 1)
            fun y(v: Double) = (size.height * (1 - (v - lo) / (hi - lo))).toFloat()
            val path = Path().apply {
                values.forEachIndexed { i, v -> if (i == 0) moveTo(gutter, y(v)) else lineTo(gutter + i * step, y(v)) }
            }
            drawPath(path, line, style = Stroke(width = 2.dp.toPx()))
            hover.value?.takeIf { it in values.indices }?.let { i ->
                drawCircle(line, radius = 4.dp.toPx(), center = Offset(gutter + i * step, y(values[i])))
            }
        }
    }
}

/** The record: headline figures, the curve, streaks and the latest closed trades. */
@Composable
internal fun PerformanceBody(report: PerformanceReport, currentBalance: Double?) {
    val net = report.netPnl.toDoubleOrNull()
    Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Net P&L", color = fxMuted, fontSize = 13.sp)
        Text(
            cash(report.netPnl, null, signed = true),
            color = if (net == null || net == 0.0) fxText else if (net > 0) fxBull else fxBear,
            fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
        )
        GrowthChartCard(report, report.curve, currentBalance, absolute = true)
    }
    InsetGroup {
        InsetRow("Closed trades", "${report.closedTrades} · ${report.wins} won · ${report.losses} lost")
        Rule()
        InsetRow("Win rate", report.winRate?.let { String.format(Locale.ENGLISH, "%.1f%%", it) } ?: "—")
        Rule()
        InsetRow("Profit factor", report.profitFactor?.let { "%.2f".format(Locale.ENGLISH, it) } ?: "—")
        Rule()
        InsetRow("Average win / loss", "${cash(report.averageWin, null)} / ${cash(report.averageLoss, null)}")
        Rule()
        InsetRow("Best / worst trade", "${cash(report.bestTrade, null)} / ${cash(report.worstTrade, null)}")
        Rule()
        InsetRow("Max drawdown", cash(report.maxDrawdown, null))
        Rule()
        InsetRow("Fees and swap", "${cash(report.commission, null)} · ${cash(report.swap, null)}")
    }
    streaksOf(report.daily)?.let { s ->
        SectionHeader("Streaks", "Days in a row, from the daily record")
        InsetGroup {
            InsetRow("Longest winning run", "${s.longestWin} day(s)")
            Rule()
            InsetRow("Longest losing run", "${s.longestLoss} day(s)")
            Rule()
            InsetRow("Current run", if (s.current >= 0) "${s.current} winning day(s)" else "${-s.current} losing day(s)")
            Rule()
            InsetRow("Best day", "${s.bestDay.first} · ${cash(s.bestDay.second.toString(), null, signed = true)}")
            Rule()
            InsetRow("Worst day", "${s.worstDay.first} · ${cash(s.worstDay.second.toString(), null, signed = true)}")
            s.perActiveDay?.let {
                Rule()
                InsetRow("Per active day", cash(it.toString(), null, signed = true))
            }
        }
    }
    val trades = pfTrades(report)
    if (trades.isNotEmpty()) {
        SectionHeader("Latest closed trades", "Newest first, with the running total")
        InsetGroup {
            trades.asReversed().take(10).forEachIndexed { i, t ->
                if (i > 0) Rule()
                val row = report.recent[t.n]
                InsetRow(
                    label = "${row.symbol} ${row.side} · ${row.quantity}",
                    value = cash(t.pnl.toString(), null, signed = true),
                    subtext = "${t.at.format(DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH))} · total ${cash(t.cumulative.toString(), null, signed = true)}",
                    valueColor = if (t.pnl >= 0) fxBull else fxBear,
                )
            }
        }
    }
    report.reliabilityDetail.takeIf { it.isNotBlank() }?.let { Text(it, color = fxMuted, fontSize = 12.sp, lineHeight = 16.sp) }
}

/** The recent closed trades oldest first, each with the running total. */
private fun pfTrades(report: PerformanceReport): List<PfTrade> {
    var total = 0.0
    return report.recent.withIndex().mapNotNull { (i, row) ->
        val pnl = row.netPnl.toDoubleOrNull() ?: return@mapNotNull null
        val at = runCatching { ZonedDateTime.parse(row.closedAt).withZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()
            ?: return@mapNotNull null
        i to (at to pnl)
    }.sortedBy { it.second.first }.map { (i, p) ->
        total += p.second
        PfTrade(i, p.first, p.second, total)
    }
}

/** Runs of winning and losing days and the best and worst day; null with no day traded. */
private fun streaksOf(daily: List<DailyPnl>): Streaks? {
    val days = daily.filter { it.pnl != 0.0 }.sortedBy { it.date }
    if (days.isEmpty()) return null
    var win = 0
    var loss = 0
    var run = 0
    days.forEach { d ->
        run = if (d.pnl > 0) (if (run > 0) run + 1 else 1) else (if (run < 0) run - 1 else -1)
        if (run > win) win = run
        if (-run > loss) loss = -run
    }
    val best = days.maxBy { it.pnl }
    val worst = days.minBy { it.pnl }
    val label = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
    return Streaks(
        win, loss, run,
        best.date.format(label) to best.pnl,
        worst.date.format(label) to worst.pnl,
        days.sumOf { it.pnl } / days.size,
    )
}
