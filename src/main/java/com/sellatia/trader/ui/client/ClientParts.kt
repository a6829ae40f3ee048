/*
 * Builds the display pieces of the client pages: money cards, position and event rows, belt tiles,
 * the AI plan card, and the performance record with its growth chart. Plain functions such as
 * deriveAiUiTruth, verificationWord and maskIdentityEmail turn backend codes and values into the
 * words and modes the cards show. The record flows from PerformanceBody into GrowthChartCard.
 * There the equity curve and equityTapHandler share one hover index: a press sets it, the canvas
 * draws a dot at that point and the caption shows its value. pfTrades and streaksOf derive the
 * trade list and the day runs from the report before anything is drawn.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.core.TradeHorizon
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AiDecision
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.AutopilotEvent
import com.sellatia.trader.data.BeltInfo
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerPositionPreview
import com.sellatia.trader.data.CurvePoint
import com.sellatia.trader.data.DailyPnl
import com.sellatia.trader.data.KavixActivity
import com.sellatia.trader.data.KavixFigures
import com.sellatia.trader.data.LiveTradesRules
import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.data.PerformanceReport
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/* Pieces of the client pages: figures, rows, cards, the record and their words. */

/** The deposit currency nested money formats fall back to; null outside a record card. */
val localCashCurrency = compositionLocalOf<String?> { null }

/** The shown account's headline figures: the demo's in the demo view, the broker's otherwise. */
data class Figures(
    val balance: String?,
    val equity: String?,
    val open: Int?,
    val currency: String?,
    /** What the figures still wait for (a broker reading, the demo); null once they are read. */
    val waitingFor: String?,
)

/** A labelled money figure in a card; "No reading yet" while the figures wait. */
@Composable
internal fun FiguresCard(figures: Figures, label: String, value: String?) {
    /**
     * The headline value gives way to "No reading yet" while figures.waitingFor is set. The
     * balance line below is formatted whatever waitingFor holds.
     */
    Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = fxMuted, fontSize = 13.sp)
        Text(
            if (figures.waitingFor != null) "No reading yet" else cash(value, figures.currency),
            color = fxText, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
        )
        // A null open count shows as a dash instead of a number.
        Text(
            "Balance ${cash(figures.balance, figures.currency)} · ${figures.open ?: "—"} open",
            color = fxMuted, fontSize = 12.5.sp,
        )
    }
}

/** "j•••@mail.com": the first letter of the name and the whole domain. */
internal fun maskIdentityEmail(email: String?): String? {
    val at = email?.indexOf('@')?.takeIf { it > 0 } ?: return email
    return email.first() + "•••" + email.substring(at)
}

/** The identity-verification status in words. */
internal fun verificationWord(status: String?): String = when (status) {
    // Null, empty and NOT_STARTED read alike. Any code not listed falls to the else branch, which
    // lowercases it, turns underscores into spaces and capitalises the first letter, so "ON_HOLD"
    // reads "On hold".
    null, "", "NOT_STARTED" -> "Not started"
    "DRAFT" -> "In progress"
    "SUBMITTED", "UNDER_REVIEW", "PENDING" -> "In review"
    "MORE_INFO_REQUIRED" -> "More info needed"
    "APPROVED", "VERIFIED" -> "Verified"
    "REJECTED" -> "Rejected"
    else -> status.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** What the AI may do on the account, and what stops it. */
internal fun deriveAiUiTruth(connection: BrokerConnection?, agentStatus: String?): AiUiTruth {
    // A missing connection or capability counts as NONE, which is neither authorized value. The
    // authorization blocker is still added only when a connection exists.
    val capability = connection?.kavixExecutionCapability ?: "NONE"
    // Every reason that stops the AI is collected, not just the first. A linked account with its
    // terminal offline and the emergency stop on yields two entries, and a third if the capability
    // is not authorized.
    val blockers = buildList {
        if (connection == null) add("No MT5 account linked")
        if (connection != null && !connection.terminalConnected) add("MT5 terminal offline")
        if (connection?.killSwitch == true) add("Emergency stop is on")
        if (connection != null && capability != "AUTO_AUTHORIZED" && capability != "MANUAL_AUTHORIZED") {
            add("Automatic trading is not authorized")
        }
        if (agentStatus == "HALTED") add("Autopilot was halted")
    }
    // The branches are checked in order: no connection first, then a halted agent, then any
    // blocker, and only an account with no blocker reports ACTIVE or STANDBY from the agent
    // status. A connected, authorized account with its terminal offline and the agent ACTIVE comes
    // out NOT_AUTHORIZED. A halted agent comes out HALTED, even though HALTED also adds a blocker.
    val mode = when {
        connection == null -> "NOT_CONNECTED"
        agentStatus == "HALTED" -> "HALTED"
        blockers.isNotEmpty() -> "NOT_AUTHORIZED"
        agentStatus == "ACTIVE" -> "ACTIVE"
        else -> "STANDBY"
    }
    // The first argument records only whether an account is linked at all.
    return AiUiTruth(connection != null, mode, capability, blockers)
}

/** One open broker position: title, prices and levels, P/L and its risk against its target. */
@Composable
internal fun PositionRow(position: BrokerPositionPreview, currency: String?) {
    // The profit string is parsed only to pick the colour. The text itself comes from
    // LiveTradesRules.money, with a dash when that returns null.
    val pnl = position.profit?.toDoubleOrNull()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(LiveTradesRules.title(position), Modifier.weight(1f), color = fxText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Green for a gain, red for a loss. A zero or unparsable profit keeps the plain text
            // colour.
            Text(
                LiveTradesRules.money(position.profit, currency) ?: "—",
                color = if (pnl == null || pnl == 0.0) fxText else if (pnl > 0) fxBull else fxBear,
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
        }
        // The price line is left out when LiveTradesRules.prices gives null, while the levels line
        // and the risk/reward line are always drawn.
        LiveTradesRules.prices(position)?.let { Text(it, color = fxMuted, fontSize = 12.5.sp) }
        Text(LiveTradesRules.levels(position), color = fxMuted, fontSize = 12.5.sp)
        PositionRiskRewardLine(position, currency)
    }
}

/** The risk rows as the body of the risk group. */
internal fun CleanAutopilotRiskBody(
    packName: String?,
    onOpenRisk: () -> Unit,
    pack: RiskPack?,
    agent: AutopilotAgent?,
    packCurrency: String?,
    weeklyPct: String?,
): @Composable ColumnScope.() -> Unit = { CleanAutopilotRiskRows(packName, onOpenRisk, pack, agent, packCurrency, weeklyPct) }

/** A row of quick-action tiles; each tile may anchor a tour mark. */
@Composable
internal fun QuickTiles(tiles: List<QuickTile>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A tile with a mark gets the coachMark modifier on its weighted box, so the tour
        // highlights the whole tile slot. Tiles without a mark add an empty Modifier.
        tiles.forEach { tile ->
            Box(Modifier.weight(1f).then(tile.mark?.let { Modifier.coachMark(it) } ?: Modifier)) {
                QuickAction(tile.icon, tile.label, tile.onClick)
            }
        }
    }
}

/** One autopilot event: what happened, on which symbol, when. */
@Composable
internal fun AiActivityRow(event: AutopilotEvent) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Outlined.Radar, null, Modifier.size(18.dp), fxAccent)
        Column(Modifier.weight(1f)) {
            // listOfNotNull drops a null symbol. TRADE_OPENED with XAUUSD reads "Trade opened ·
            // XAUUSD", and with no symbol just "Trade opened".
            Text(
                listOfNotNull(event.type.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }, event.symbol).joinToString(" · "),
                color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(event.detail, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        Text(clockTime(event.createdAt), color = fxMuted, fontSize = 12.sp)
    }
}

/** One broker-AI activity item as a card: when, what stage, what it found. */
@Composable
internal fun EventCard(at: String, title: String, body: String) {
    Column(Modifier.webCard(14.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // When localStamp returns null, the raw timestamp string is shown as given.
        Text(localStamp(at) ?: at, color = fxMuted, fontSize = 12.sp)
        Text(title, color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}

/** Display names of the symbols KAVIX trades most. */
internal val SYMBOL_NAMES = mapOf(
    "XAUUSD" to "Gold", "XAGUSD" to "Silver", "EURUSD" to "Euro / US dollar", "GBPUSD" to "Pound / US dollar",
    "USDJPY" to "US dollar / Yen", "AUDUSD" to "Australian dollar / US dollar", "USDCAD" to "US dollar / Canadian dollar",
    "USDCHF" to "US dollar / Swiss franc", "NZDUSD" to "New Zealand dollar / US dollar", "EURJPY" to "Euro / Yen",
    "GBPJPY" to "Pound / Yen", "EURGBP" to "Euro / Pound", "BTCUSD" to "Bitcoin", "ETHUSD" to "Ether",
)

/** What the home state cards do when tapped. */
data class HomeCardActions(
    val onChoosePlan: () -> Unit,
    val onConnect: () -> Unit,
    val onTurnOnAutopilot: () -> Unit,
    val onCheckActivation: () -> Unit,
    val onOpenSupport: () -> Unit,
)

/** "Good morning" before noon, "Good afternoon" until six, then "Good evening". */
internal fun greeting(hour: Int): String = when (hour) {
    in 5..11 -> "Good morning"
    in 12..17 -> "Good afternoon"
    else -> "Good evening"
}

/** A price tile of the belt: symbol, bid coloured by its last tick, and the spread. */
@Composable
internal fun BeltPrice(quote: SliderQuote, direction: Int, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(14.dp)).background(fxSurfaceAlt).border(1.dp, fxBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(quote.name, color = fxMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // The bid colour follows the sign of direction: positive is bull, negative is bear, and
        // zero keeps the plain text colour.
        Text(
            quote.bid,
            color = when { direction > 0 -> fxBull; direction < 0 -> fxBear; else -> fxText },
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
        // The spread line appears only when the quote carries a spread.
        quote.spread?.let { Text("Spread $it", color = fxMuted, fontSize = 11.sp) }
    }
}

/** An information chip of the belt: the brand line, the plan or the risk figure. */
@Composable
internal fun BeltInfoChip(info: BeltInfo, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(14.dp)).background(fxAccent.copy(alpha = 0.10f))
            .border(1.dp, fxAccent.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(info.label, color = fxAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(info.value, color = fxText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One open demo position: symbol and side, size and entry, and its floating P/L. */
@Composable
internal fun DemoPositionRow(position: OpenPosition, currency: String, divider: Boolean) {
    // The floating P/L is parsed only to colour it. Its text comes from KavixFigures.money, with a
    // dash when that returns null.
    val pnl = position.floatingPnl?.toDoubleOrNull()
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${position.symbol} ${position.side}", color = fxText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The stop-loss part is appended only when the position has one.
            Text(
                "${position.openQuantity} lot · entry ${position.averageEntryPrice}" +
                    (position.stopLoss?.let { " · SL $it" } ?: ""),
                color = fxMuted, fontSize = 12.sp,
            )
        }
        Text(
            KavixFigures.money(position.floatingPnl, currency) ?: "—",
            color = if (pnl == null || pnl == 0.0) fxText else if (pnl > 0) fxBull else fxBear,
            fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
    }
    // The divider is drawn after the row and outside it. The caller passes false for the last row
    // so that no trailing rule appears.
    if (divider) Rule()
}

/** The performance periods offered, in days, with their chip labels. */
internal val RANGES = listOf(7 to "7 days", 30 to "30 days", 90 to "90 days", 365 to "1 year")

/** Presses on the equity curve update the hovered point. */
private suspend fun PointerInputScope.equityCurveTaps(
    gutter: Float,
    width: Float,
    n: Int,
    hover: MutableState<Int?>,
) {
    // detectTapGestures runs the returned press handler on each press. The handler itself sets the
    // hover index and clears it again.
    detectTapGestures(onPress = equityTapHandler(gutter, width, n, hover))
}

/** A page of the shell: pull down to refresh, then one scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WebPage(refreshing: Boolean, onRefresh: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The scrolling column sits inside PullToRefreshBox, so pulling down at the top calls
    // onRefresh, and refreshing drives the indicator.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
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
internal fun OpportunityCard(state: ClientState, actions: PlanActionsOnChart) {
    /**
     * Plan and decision are read once into locals, so the null checks below smart-cast and stay
     * consistent within this composition.
     */
    val plan = state.plan
    val decision = state.decision
    Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("KAVIX AI plan", color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The chip index is the horizon's position in TradeHorizon.entries, and a tap maps back
        // through the same list, so the chip order is the enum order.
        WebChips(TradeHorizon.entries.map { it.label }, TradeHorizon.entries.indexOf(state.horizon)) {
            actions.onSelectHorizon(TradeHorizon.entries[it])
        }
        Text(state.horizon.blurb, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
        state.planRejectedReason?.let { Text(it, color = fxGold, fontSize = 13.sp) }
        if (plan != null) {
            // plan.confidence is a fraction shifted two decimal places: "0.72" shows as 72% and
            // "0.725" as 72.5%.
            Text(
                "${plan.symbol} · ${plan.timeframe} · ${plan.decision.name.replace('_', ' ')} · confidence ${plan.confidence.movePointRight(2).toPlainString()}%",
                color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            // Entry shows a range only when entryHigh exists, as in "Entry 2350–2355".
            // listOfNotNull drops each missing level, so a plan with no levels prints an empty
            // line.
            Text(
                listOfNotNull(
                    plan.entryLow?.let { "Entry $it" + (plan.entryHigh?.let { h -> "–$h" } ?: "") },
                    plan.stopLoss?.let { "SL $it" }, plan.takeProfit1?.let { "TP $it" }, plan.takeProfit2?.let { "TP2 $it" },
                ).joinToString(" · "),
                color = fxMuted, fontSize = 13.sp,
            )
            Text(plan.explanation, color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // The label changes while KAVIX is scanning or analysing. The second argument is true only
        // while no plan exists.
        val looking = state.activity == KavixActivity.SCANNING || state.activity == KavixActivity.ANALYSING
        WebButton(if (looking) "Looking…" else "Find an opportunity", plan == null, actions.onFind)
        // Check risk appears only for a plan whose decision is not NO_TRADE. Its flag stays true
        // until the risk engine returns a decision.
        if (plan != null && plan.decision != AiDecision.NO_TRADE) WebButton("Check risk", decision == null, actions.onCheckRisk)
        // The decision line is green when there is no blocking reason, and red otherwise. The
        // status loses underscores and is lowercased, and missing figures become dashes.
        decision?.let { d ->
            Text(
                "Risk engine: ${d.status.replace('_', ' ').lowercase()} · ${d.approvedQuantity ?: "—"} lot · risk ${d.riskAmount ?: "—"} (${d.riskPct ?: "—"}%)",
                color = if (d.blockingReason == null) fxBull else fxBear, fontSize = 13.sp,
            )
            d.blockingReason?.let { Text(it.detail, color = fxBear, fontSize = 12.5.sp) }
            // A practice trade is offered only with no blocking reason and an approved lot size.
            if (d.blockingReason == null && d.approvedQuantity != null) WebButton("Place practice trade", true, actions.onPracticeTrade)
        }
        // A fill without an average price reads "at market".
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
        // The span excludes the left gutter and is kept at least one pixel, so a zero or tiny
        // width cannot divide by zero.
        val span = (width - gutter).coerceAtLeast(1f)
        // The press x is scaled onto the point indices and clamped. With width 308, gutter 8 and
        // four points, x = 158 gives (150 / 300) × 3 = 1.5, which rounds to 2. A press left of the
        // gutter clamps to 0.
        hover.value = (((at.x - gutter) / span) * (n - 1)).roundToInt().coerceIn(0, n - 1)
        // tryAwaitRelease suspends until the finger lifts or the press is cancelled, so the dot
        // shows only while the press is held. The hover clears in either case.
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
    // The currency comes from localCashCurrency, so it is null unless a record card provides it.
    val currency = localCashCurrency.current
    // In absolute mode the base is the report's starting balance, or else the current balance
    // minus the last cumulative P&L. A balance of 1200 with a final cumulative of 200 gives a base
    // of 1000, so the curve ends at the current balance. Without absolute, or with neither figure,
    // the base is null and the values are raw cumulative P&L.
    val base = if (absolute) record.startingBalance ?: balance?.let { it - (curve.lastOrNull()?.cumulative ?: 0.0) } else null
    // With no curve points, the report's equityCurve is used as it stands, without the base added.
    val values = curve.map { it.cumulative + (base ?: 0.0) }.ifEmpty { record.equityCurve }
    val hover = remember { mutableStateOf<Int?>(null) }
    // The line is green when the last value is at least the first, and red otherwise. An empty
    // list compares 0 with 0 and counts as green.
    val line = if ((values.lastOrNull() ?: 0.0) >= (values.firstOrNull() ?: 0.0)) fxBull else fxBear
    // The gutter is 8 dp in pixels. The drawing and the tap mapping both offset by it, so they
    // place points at the same x.
    val gutter = with(LocalDensity.current) { 8.dp.toPx() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val shownAt = hover.value
        Text(
            if (shownAt != null && shownAt in values.indices) {
                // While a valid point is held, the caption shows its value. It adds a short date
                // when the curve has a point at that index, which is never the case when the
                // values came from equityCurve.
                cash(values[shownAt].toString(), currency) + (curve.getOrNull(shownAt)?.at?.let { " · ${shortDate(it)}" } ?: "")
            } else "${values.size} closed trade(s) on the curve",
            color = fxMuted, fontSize = 12.5.sp,
        )
        // Fewer than two points cannot form a line or a step, so only the caption is shown.
        if (values.size < 2) return@Column
        // pointerInput is keyed on the point count, so the gesture handler restarts with the new n
        // when the curve changes length.
        Canvas(
            Modifier.fillMaxWidth().height(160.dp).pointerInput(values.size) { equityCurveTaps(gutter, size.width.toFloat(), values.size, hover) },
        ) {
            val lo = values.min()
            // A flat curve would make hi − lo zero. Lifting hi by 1 keeps the division defined and
            // draws the line along the bottom edge.
            val hi = values.max().let { if (it == lo) lo + 1.0 else it }
            // Points are spread evenly from the gutter to the right edge. Five points on a
            // 408-pixel canvas with an 8-pixel gutter sit 100 pixels apart.
            val step = (size.width - gutter) / (values.size - 1)
            // y maps lo to the bottom edge and hi to the top, because canvas y grows downward.
            fun y(v: Double) = (size.height * (1 - (v - lo) / (hi - lo))).toFloat()
            val path = Path().apply {
                values.forEachIndexed { i, v -> if (i == 0) moveTo(gutter, y(v)) else lineTo(gutter + i * step, y(v)) }
            }
            drawPath(path, line, style = Stroke(width = 2.dp.toPx()))
            // The dot is drawn only for an index inside values, at the same x and y as that point
            // on the path.
            hover.value?.takeIf { it in values.indices }?.let { i ->
                drawCircle(line, radius = 4.dp.toPx(), center = Offset(gutter + i * step, y(values[i])))
            }
        }
    }
}

/** The record: headline figures, the curve, streaks and the latest closed trades. */
@Composable
internal fun PerformanceBody(report: PerformanceReport, currentBalance: Double?) {
    // Net is parsed only to pick the colour. The text is formatted from the original string, with
    // a sign.
    val net = report.netPnl.toDoubleOrNull()
    Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Net P&L", color = fxMuted, fontSize = 13.sp)
        Text(
            cash(report.netPnl, null, signed = true),
            color = if (net == null || net == 0.0) fxText else if (net > 0) fxBull else fxBear,
            fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
        )
        // The chart here is always in absolute mode, so it is anchored to the starting or current
        // balance.
        GrowthChartCard(report, report.curve, currentBalance, absolute = true)
    }
    InsetGroup {
        InsetRow("Closed trades", "${report.closedTrades} · ${report.wins} won · ${report.losses} lost")
        Rule()
        // Locale.ENGLISH keeps the decimal point a dot on every device locale, so 57.14 shows as
        // "57.1%".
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
    // The streak section is left out when streaksOf returns null, which happens when no day has
    // non-zero P&L.
    streaksOf(report.daily)?.let { s ->
        SectionHeader("Streaks", "Days in a row, from the daily record")
        InsetGroup {
            InsetRow("Longest winning run", "${s.longestWin} day(s)")
            Rule()
            InsetRow("Longest losing run", "${s.longestLoss} day(s)")
            Rule()
            // current is signed: positive counts winning days and negative counts losing ones,
            // shown here as a positive count.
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
    // pfTrades lists the trades oldest first. asReversed puts the newest first, and take(10) keeps
    // ten, each with the running total up to that trade.
    val trades = pfTrades(report)
    if (trades.isNotEmpty()) {
        SectionHeader("Latest closed trades", "Newest first, with the running total")
        InsetGroup {
            trades.asReversed().take(10).forEachIndexed { i, t ->
                if (i > 0) Rule()
                // t.n is the trade's index in report.recent, kept by pfTrades, so rows skipped for
                // unparsable values do not shift the lookup.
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
    // Blank reliability text is not shown.
    report.reliabilityDetail.takeIf { it.isNotBlank() }?.let { Text(it, color = fxMuted, fontSize = 12.sp, lineHeight = 16.sp) }
}

/** The recent closed trades oldest first, each with the running total. */
private fun pfTrades(report: PerformanceReport): List<PfTrade> {
    // The map lambda updates total as it walks the date-sorted list, so each PfTrade carries the
    // sum up to and including itself.
    var total = 0.0
    return report.recent.withIndex().mapNotNull { (i, row) ->
        val pnl = row.netPnl.toDoubleOrNull() ?: return@mapNotNull null
        // closedAt is parsed as a zoned date-time and moved to the device's zone, so the listed
        // times are local.
        val at = runCatching { ZonedDateTime.parse(row.closedAt).withZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()
            ?: return@mapNotNull null
        // The original index travels with the time and P&L, so sorting by time keeps the link back
        // to report.recent.
        i to (at to pnl)
    }.sortedBy { it.second.first }.map { (i, p) ->
        total += p.second
        PfTrade(i, p.first, p.second, total)
    }
}

/** Runs of winning and losing days and the best and worst day; null with no day traded. */
private fun streaksOf(daily: List<DailyPnl>): Streaks? {
    // Days with exactly zero P&L are dropped before counting, so they neither extend nor break a
    // run. The rest are put in date order.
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
    // On ties, maxBy and minBy take the earliest such day. days is not empty here, so neither call
    // throws.
    val best = days.maxBy { it.pnl }
    val worst = days.minBy { it.pnl }
    val label = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
    // The last figure is the mean over traded days only: days of +30 and −10 give 10 per active
    // day.
    return Streaks(
        win, loss, run,
        best.date.format(label) to best.pnl,
        worst.date.format(label) to worst.pnl,
        days.sumOf { it.pnl } / days.size,
    )
}
