package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.KavixStatus
import com.sellatia.trader.data.KavixStatusView
import com.sellatia.trader.data.Tier
import androidx.compose.foundation.layout.Arrangement
import java.util.Locale
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily
import androidx.compose.foundation.shape.RoundedCornerShape
import com.sellatia.trader.core.Cash

// Main layout of the KAVIX home page: the status band, the hero figures, the
// metric grid, the account and book panels, any blockers and the action button.
@Composable
fun KavixHomeScreen(
    state: ClientState,
    view: KavixStatusView,
    tier: Tier,
    onOpenAi: () -> Unit,
    onConnect: () -> Unit,
    onEmergencyStop: () -> Unit,
) {
    // The root column is not scrollable, so the status band stays pinned at the top while the
    // inner column below scrolls under it.
    Column(Modifier.fillMaxSize().background(K.ground)) {
        // modeChipFor returns null when no account is linked, so the band gets no mode chip in
        // that state.
        KavixStatusBand(view, modeChipFor(view), onEmergencyStop)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KDim.gutter, vertical = 13.dp),
        ) {
            // Only the first broker connection feeds the hero; MetricGrid reads the same first
            // entry, so the two always describe the same account.
            val conn = state.brokerConnections.firstOrNull()
            val fig = conn?.figures
            // Equity arrives as text and is parsed here; a missing or non-numeric value becomes
            // null, which decides which hero is shown below.
            val equity = fig?.equity?.toDoubleOrNull()
            val openPos = fig?.openPositions
            val currency = conn?.currency
            // Unlike riskPct below, this has no fallback: if no pack code equals the selected
            // code, the safety limit is null and shows as "not set".
            val dailyLossBudget = state.riskPacks?.packs?.let { list ->
                list.firstOrNull { it.code == state.riskPacks.selected }?.maxDailyLoss
            }
            // Falls back to the first pack when none matches the selection.
            val riskPct = state.riskPacks?.let { rp ->
                (rp.packs.firstOrNull { it.code == rp.selected } ?: rp.packs.firstOrNull())?.riskPerTradePct
            }

            // The hero is chosen by whether equity parsed, not by view.hasConnection, so a linked
            // account whose figures have not arrived (or whose equity is not a number) still shows
            // the not-connected hero.
            if (equity == null) NotConnectedHero(onConnect)
            else ConnectedHero(equity, openPos, currency, dailyLossBudget, riskPct)

            Spacer(Modifier.height(KDim.gapL))
            MetricGrid(state, view)

            // The pairing steps appear only while no connection exists, which is the same
            // condition that makes the action button call onConnect.
            if (!view.hasConnection) {
                Spacer(Modifier.height(KDim.gapL))
                PairAccountPanel(onConnect)
            }

            Spacer(Modifier.height(KDim.gapL))
            // The 2dp box at the start of the row draws the accent bar beside the current-action
            // text; its fixed 58dp height does not follow the height of the text.
            Row(Modifier.fillMaxWidth().background(K.raised).padding(start = 0.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(2.dp).height(58.dp).background(K.accent))
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    KLabel("Current action", K.accent)
                    Spacer(Modifier.height(4.dp))
                    KBody(currentAction(state, view), 13)
                }
            }

            // Each blocker becomes a bulleted row with a semibold title over a dimmer detail line;
            // the section is skipped entirely when the list is empty.
            if (view.blockers.isNotEmpty()) {
                Spacer(Modifier.height(KDim.gapL))
                KLabel("Needs your attention", K.warn)
                Spacer(Modifier.height(KDim.gapS))
                view.blockers.forEach { b ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text("•", fontSize = 12.sp, color = K.warn, modifier = Modifier.padding(end = 7.dp))
                        Column(Modifier) {
                            KBody(b.title, 12, weight = FontWeight.SemiBold)
                            KBody(b.detail, 11, K.inkDim)
                        }
                    }
                }
            }

            // The open-positions list is only shown for a linked account, so OpenBook never has to
            // handle the not-connected case.
            if (view.hasConnection) {
                Spacer(Modifier.height(KDim.gapL))
                OpenBook(state)
            }

            Spacer(Modifier.height(KDim.gapL))
            // Trace: no connection gives "Connect MT5 account", primary, calling onConnect; a
            // linked account with status PLAN_READY gives "Review plan", primary, calling
            // onOpenAi; any other linked state gives "Open KAVIX AI" as a non-primary button that
            // also calls onOpenAi.
            KButton(
                text = when {
                    !view.hasConnection -> "Connect MT5 account"
                    view.status == KavixStatus.PLAN_READY -> "Review plan"
                    else -> "Open KAVIX AI"
                },
                primary = view.status == KavixStatus.PLAN_READY || !view.hasConnection,
                onClick = if (!view.hasConnection) onConnect else onOpenAi,
            )
            // Extra space at the end so the last button is not flush with the bottom edge of the
            // scroll area.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ─── Not-connected state: the HERO ──────────────────────────────────────────

// Label, headline, explanation and connect button shown while no account is linked.
@Composable
private fun NotConnectedHero(onConnect: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        KLabel("Your account", K.inkFaint)
        Spacer(Modifier.height(6.dp))
        Text(
            "Not connected yet",
            color = K.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            lineHeight = 34.sp,
        )
        Spacer(Modifier.height(8.dp))
        KBody(
            "KAVIX reads prices and balances from your own MetaTrader terminal. " +
                "Your password stays in MetaTrader — it is never typed into this app.",
            14,
            K.inkMuted,
        )
        Spacer(Modifier.height(KDim.gapL))
        KButton("Connect my account", onClick = { onConnect() })
    }
}

// Hero card that presents equity, the daily safety limit, open positions and risk per trade.
@Composable
private fun ConnectedHero(
    equity: Double,
    openCount: Int?,
    currency: String?,
    dailyLossBudget: String?,
    riskPerTradePct: String?,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        KLabel("Equity", K.inkFaint)
        Spacer(Modifier.height(4.dp))
        // Without a currency the plain number format is used, so equity -1234.5 reads "−1,234.50"
        // with no currency marking.
        KFigure(
            if (currency == null) fmtNumber(equity) else fmtMoney(equity, currency),
            size = 30,
            weight = FontWeight.Bold,
        )
        Spacer(Modifier.height(KDim.gapM))
        KRule()
        Spacer(Modifier.height(KDim.gapM))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                KLabel("Today's safety limit")
                Spacer(Modifier.height(3.dp))
                // The budget is shown as the string held in the selected pack, with no number
                // formatting or currency applied.
                if (dailyLossBudget != null) {
                    KFigure(dailyLossBudget, size = 16)
                } else {
                    KBody("not set", color = K.inkFaint, size = 14)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                KLabel("Open now")
                Spacer(Modifier.height(3.dp))
                // A non-zero count is coloured as a warning, so "0" stays in normal ink and "2"
                // stands out.
                if (openCount != null) {
                    KFigure(
                        "$openCount",
                        size = 16,
                        color = if (openCount > 0) K.warn else K.ink,
                    )
                } else {
                    KBody("unavailable", color = K.inkFaint, size = 14)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                KLabel("Risk per trade")
                Spacer(Modifier.height(3.dp))
                // The percentage text from the risk pack is shown as given with "%" appended, so
                // "1.5" reads "1.5%".
                if (riskPerTradePct != null) {
                    KFigure(
                        "$riskPerTradePct%",
                        size = 16,
                        color = K.accent,
                    )
                } else {
                    KBody("unavailable", color = K.inkFaint, size = 14)
                }
            }
        }
    }
}

// Open-positions section: error or empty text, otherwise one row per broker position.
@Composable
private fun OpenBook(state: ClientState) {
    // null and an empty list mean different things here: null is no report (or an error), empty is
    // a report of zero positions.
    val rows = state.brokerPositions
    KLabel("Open positions")
    Spacer(Modifier.height(KDim.gapS))
    when {
        // When positions have not been reported, any error text from the broker is shown in place
        // of the generic message.
        rows == null -> KBody(state.brokerPositionsError ?: "Not reported yet.", 13, K.inkFaint)
        rows.isEmpty() -> KBody("No positions open at the broker.", 13, K.inkFaint)
        else -> Column(Modifier.fillMaxWidth()) {
            for (bp in rows) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        KFigure(bp.symbol, 14)
                        Spacer(Modifier.height(2.dp))
                        // Locale.US keeps the uppercasing independent of the device language, so
                        // the side text does not pick up locale-specific letter forms.
                        KBody("${bp.side.uppercase(Locale.US)} ${bp.volume} @ ${bp.openPrice}", 11, K.inkFaint)
                    }
                    // Profit is text; if it does not parse, a dash is shown instead of a number.
                    // Parsed values always carry an explicit sign, for example 3.5 gives "+3.50"
                    // in bull colour, -0.2 gives "-0.20" in bear colour, and 0 gives "+0.00" in
                    // plain ink.
                    val pnl = bp.profit?.toDoubleOrNull()
                    if (pnl == null) KBody("—", 13, K.inkFaint)
                    else KFigure(String.format(Locale.US, "%+.2f", pnl), 14,
                        when { pnl > 0 -> K.bull; pnl < 0 -> K.bear; else -> K.ink })
                }
            }
        }
    }
}

/** The panels below read the palette through this short name. */
private val k: KavixColors @Composable get() = K

// Lays out the steps for pairing a MetaTrader account and the button that starts pairing.
@Composable
private fun PairAccountPanel(onConnect: () -> Unit) {
    KPanel(accent = k.accentDim, wash = k.accentWash) {
        KLabel("Start here", color = k.accent)
        Spacer(Modifier.height(5.dp))
        KBody("Pair your MetaTrader account", size = 16, weight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        KBody(
            "KAVIX reads prices from your own terminal. You keep your password — it is never typed into this app.",
            size = 12, color = k.inkMuted,
        )
        Spacer(Modifier.height(9.dp))
        val steps = listOf(
            "Pick your broker and server",
            "Enter your MT5 account number",
            "We show a one-time pairing code",
            "Open KAVIX Bridge on your Windows PC or VPS",
            "Sign in to MetaTrader yourself, then enter the code",
        )
        // The index is zero-based, so steps are numbered from 1 by adding one.
        steps.forEachIndexed { i, s ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                // The fixed 16dp width and tabular figures keep every step text starting at the
                // same horizontal position, whatever the digit.
                Text((i + 1).toString(), Modifier.width(16.dp), color = k.accent, fontSize = 12.sp, fontFamily = interFamily, style = KavixType.tabular)
                KBody(s, size = 12, color = k.inkMuted)
            }
        }
        Spacer(Modifier.height(11.dp))
        KButton("Pair account", primary = true, onClick = onConnect)
    }
}

// ── Risk meter ──────────────────────────────────────────────────────────────
@Composable
private fun RiskMeter(level: String, onClick: () -> Unit) {
    // The level is matched case-insensitively; any value other than low, high or extreme falls
    // back to normal ink here and to the middle sweep below.
    val color = when (level.lowercase()) {
        "low" -> k.accent
        "high" -> k.warn
        "extreme" -> k.bear
        else -> k.ink
    }
    KPanel(onClick = onClick) {
        KLabel("Risk meter")
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Canvas(Modifier.size(58.dp)) {
                val w = 6.dp.toPx()
                // The faint track starts at 135 degrees and sweeps 270, leaving a gap at the
                // bottom; the coloured arc is drawn over it from the same start.
                drawArc(Color.White.copy(alpha = 0.10f), 135f, 270f, useCenter = false,
                    style = Stroke(w, cap = StrokeCap.Round), size = Size(size.width, size.height))
                // Sweeps are out of the 270-degree track: low fills 80, high 200, extreme 242, and
                // an unrecognised level 140.
                val sweep = when (level.lowercase()) { "low" -> 80f; "high" -> 200f; "extreme" -> 242f; else -> 140f }
                drawArc(color, 135f, sweep, useCenter = false,
                    style = Stroke(w, cap = StrokeCap.Round), size = Size(size.width, size.height))
            }
            Spacer(Modifier.width(14.dp))
            Column {
                // Only the first character is uppercased, so "low" becomes "Low" and the rest of
                // the string is left as passed.
                Text(level.replaceFirstChar { it.uppercase() }, color = color, fontSize = 14.sp,
                    fontFamily = interFamily, fontWeight = FontWeight.Bold)
                KMono("No exposure change", k.inkDim, 10)
            }
        }
    }
}

// ── Decay monitor ───────────────────────────────────────────────────────────
@Composable
private fun DecayMonitor(status: String, onClick: () -> Unit) {
    // The headline and the shield are fixed; the status string only appears in the small caption
    // under "Capacity healthy".
    KPanel(onClick = onClick) {
        KLabel("Decay monitor")
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(CircleShape).background(k.accentWash)
                .border(1.dp, k.accentDim, CircleShape).padding(10.dp)) {
                Icon(Icons.Filled.Shield, null, tint = k.accent, modifier = Modifier.size(16.dp))
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text("Capacity healthy", color = k.ink, fontSize = 13.sp, fontFamily = interFamily, fontWeight = FontWeight.SemiBold)
                KMono("Below safe strength · $status", k.inkDim, 10)
            }
        }
    }
}

// Lays out the account figures from the first broker connection in a bordered column of rows.
@Composable
private fun MetricGrid(state: ClientState, view: KavixStatusView) {
    // Reads the same first connection as the hero in KavixHomeScreen; with no connection every
    // cell shows "unavailable".
    val conn = state.brokerConnections.firstOrNull()
    val fig = conn?.figures
    val cur = conn?.currency
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, k.line, RoundedCornerShape(KDim.radius))
    ) {
        Row(Modifier.fillMaxWidth()) {
            Metric("Equity", fig?.equity, cur, Modifier.weight(1f))
            Box(Modifier.width(1.dp).height(50.dp).background(k.line))
            Metric("Available", fig?.freeMargin, cur, Modifier.weight(1f))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(k.line))
        Row(Modifier.fillMaxWidth()) {
            Metric("Floating P&L", fig?.floatingPnl, cur, Modifier.weight(1f), signed = true)
            Box(Modifier.width(1.dp).height(50.dp).background(k.line))
            // money is false because this is a count, so the currency passed here is never used
            // and the number is shown as raw text.
            Metric("Open", fig?.openPositions?.toString(), cur, Modifier.weight(1f), money = false)
        }
    }
    // The hint under the grid depends on the connection: linked but no figures yet means the
    // terminal has not reported, unlinked means pairing is still needed.
    if (fig == null) {
        Spacer(Modifier.height(KDim.gapS))
        Text(
            if (view.hasConnection) "No reading has arrived from your terminal yet."
            else "Figures appear once an MT5 account is paired.",
            color = k.inkDim, fontSize = 12.sp,
        )
    }
}

/**
 * One cell of the grid. A null raw value shows "unavailable"; text that does not parse as a number
 * is shown as-is; numbers are money-formatted unless money is false. For example, with signed set
 * and no currency, "12.5" shows "+12.50" in bull colour and "-3" shows "−3.00" in bear colour.
 */
@Composable
private fun Metric(
    label: String,
    raw: String?,
    currency: String?,
    modifier: Modifier = Modifier,
    signed: Boolean = false,
    money: Boolean = true,
) {
    Column(modifier.background(k.panel).padding(horizontal = 12.dp, vertical = 9.dp)) {
        KLabel(label)
        Spacer(Modifier.height(3.dp))
        val v = raw?.toDoubleOrNull()
        when {
            raw == null -> Text("unavailable", color = k.inkDim, fontSize = 12.5.sp)
            v == null -> KFigure(raw, 15)
            money -> {
                // Only positive values get an added "+"; negative values take their minus sign
                // from the formatter, so it is never doubled.
                val sign = if (signed && v > 0) "+" else ""
                val text = "$sign" + (currency?.let { fmtMoney(v, it) } ?: fmtNumber(v))
                val colour = when {
                    !signed -> k.ink
                    v > 0 -> k.bull
                    v < 0 -> k.bear
                    else -> k.ink
                }
                KFigure(text, 15, color = colour)
            }
            else -> KFigure(raw, 15)
        }
    }
}

/** What KAVIX is doing right now, in one plain sentence. */
private fun currentAction(state: ClientState, view: KavixStatusView): String {
    // Order of the checks matters: no connection, then emergency stop, then pause all win over
    // whatever the last scan reported.
    val scan = state.brokerAiScan
    val eligible = scan?.universe?.counts?.eligible
    return when {
        !view.hasConnection -> "Waiting for an MT5 account. Nothing is being watched yet."
        view.status == KavixStatus.EMERGENCY_STOPPED ->
            "Stopped. KAVIX will not read or act until you resume it."
        view.status == KavixStatus.PAUSED ->
            "Paused. Existing positions stay as they are; nothing new is opened."
        // Without a scan result the sentence falls back to the status's own plain text.
        scan == null -> view.status.plain
        // A PLANS verdict with an empty plan list does not match here or below and ends in the
        // status fallback. With 3 plans and 40 eligible instruments this reads "Watching 40
        // instruments. 3 plans ready for your review."; a single plan drops the "s".
        scan.verdict == "PLANS" && scan.plans.isNotEmpty() ->
            "Watching ${eligible ?: 0} instruments. ${scan.plans.size} plan${if (scan.plans.size == 1) "" else "s"} ready for your review."
        scan.verdict == "NO_TRADE" ->
            "Watching ${eligible ?: 0} instruments. No setup meets your rules right now."
        scan.verdict == "NO_FRESH_BROKER_DATA" ->
            "Your terminal's prices are too old to act on. KAVIX is waiting rather than guessing."
        scan.verdict == "BRIDGE_UNHEALTHY" ->
            "The bridge is not healthy, so KAVIX refused to analyse anything."
        else -> view.status.plain
    }
}

/**
 * Returns the chip label paired with a flag that is true whenever the account trades real money; a
 * null result means no chip is drawn.
 */
private fun modeChipFor(view: KavixStatusView): Pair<String, Boolean>? {
    if (!view.hasConnection) return null
    return when (view.status) {
        KavixStatus.PAPER_ACTIVE -> "PAPER" to false
        KavixStatus.LIVE_ACTIVE -> "REAL" to true
        // Any other state is shown as analysis, flagged when the account uses real money.
        else -> if (view.isRealMoney) "REAL · ANALYSIS" to true else "ANALYSIS" to false
    }
}

/**
 * Formats with US grouping and two decimals and puts a Unicode minus in front of negatives, so
 * -1234.5 gives "−1,234.50"; a tiny negative such as -0.001 still gets the minus and reads
 * "−0.00".
 */
fun fmtNumber(v: Double): String {
    val sign = if (v < 0) "−" else ""
    return sign + String.format(java.util.Locale.US, "%,.2f", kotlin.math.abs(v))
}

/**
 * The first ASCII hyphen in Cash's output is swapped for the Unicode minus so money amounts and
 * plain numbers show negative values with the same sign character.
 */
fun fmtMoney(v: Double, currency: String): String =
    Cash.format(v, currency).replaceFirst('-', '−')
