/*
 * Renders the AI tab from client state and passes every user action back up through callbacks, so
 * this code keeps no state of its own beyond scroll positions. The scan result in `ClientState`
 * chooses one of three bodies: the first plan of the scan goes to `PlanView`, a scan with no plan
 * goes to `NoTradeView`, and the absence of any scan goes to `IdleView`. The tier selector sits
 * above that body and the veto wall below it. `PlanView` parses the plan's string fields into
 * nullable doubles and feeds them to `RewardProjection.build` together with the first broker
 * connection's equity and currency. Its "Risk cleared" line is ok only when the risk check list is
 * non-empty and every check reports "PASSED".
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerAiPlanEvidence
import com.sellatia.trader.data.KavixStatusView
import com.sellatia.trader.data.RewardProjection
import com.sellatia.trader.data.Tier
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

import java.util.Locale

/**
 * The AI tab: risk-tier selection, the NO_TRADE state, the trade decision with
 * every figure visible, the authorisation control, and the veto wall.
 *
 * "Authorise on paper" does nothing in this build. There is no real-order path,
 * because this build has no live execution adapter.
 */
@Composable
fun KavixAiScreen(
    state: ClientState,
    view: KavixStatusView,
    tier: Tier,
    onSelectTier: (Tier) -> Unit,
    onScan: () -> Unit,
    onEmergencyStop: () -> Unit,
    onLoadWall: () -> Unit,
) {
    // Only the first plan is ever shown; a scan whose plan list is empty or null falls through to
    // the NO_TRADE branch below.
    val scan = state.brokerAiScan
    val plan = scan?.plans?.firstOrNull()

    // Keyed on Unit, this runs once when the screen enters composition, not on each recomposition;
    // later reloads come from the wall's own refresh callback.
    LaunchedEffect(Unit) { onLoadWall() }

    Column(Modifier.fillMaxSize().background(K.ground)) {
        KavixStatusBand(
            view = view,
            modeChip = if (view.hasConnection) {
                if (view.isRealMoney) "REAL · ANALYSIS" to true else "ANALYSIS" to false
            } else null,
            onEmergencyStop = onEmergencyStop,
        )

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KDim.gutter, vertical = 13.dp),
        ) {
            // ── Risk tier ───────────────────────────────────────────────
            TierSelector(selected = tier, view = view, onSelect = onSelectTier)
            Spacer(Modifier.height(KDim.gapL))

            // ── State ───────────────────────────────────────────────────
            when {
                // The order of these branches matters: a scan that carries a plan never reaches
                // the NO_TRADE view, and the idle view appears only while there is no scan at all.
                plan != null -> PlanView(state, plan, tier)
                scan != null -> NoTradeView(
                    verdict = scan.verdict,
                    reason = scan.noTrade.firstOrNull()?.reason,
                    eligible = scan.universe.counts.eligible,
                )
                else -> IdleView(view, onScan)
            }

            Spacer(Modifier.height(22.dp))
            KRule(true)
            Spacer(Modifier.height(KDim.gapL))
            // The veto wall is drawn under whichever state view was chosen above, so it stays
            // visible in the idle, no-trade and plan cases alike.
            KavixVetoWall(
                wall = state.vetoWall,
                unavailable = state.vetoWallUnavailable,
                onRefresh = onLoadWall,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ── Risk tier ───────────────────────────────────────────────────────────

@Composable
private fun TierSelector(
    selected: Tier,
    view: KavixStatusView,
    onSelect: (Tier) -> Unit,
) {
    KLabel("Risk plan")
    Spacer(Modifier.height(KDim.gapS))

    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One fixed-width card is drawn per tier, in the enum's declaration order, and the row
        // scrolls sideways when the cards are wider than the screen.
        for (t in Tier.entries) {
            val active = t == selected
            // A tier is blocked only on a real-money account when that tier is not eligible for
            // real money; the blocked tint takes priority over the APEX and SURGE colours.
            val blocked = view.isRealMoney && !t.realEligible
            val tint = when {
                blocked -> K.inkDim
                t == Tier.APEX -> K.bear
                t == Tier.SURGE -> K.warn
                else -> K.accent
            }
            Column(
                Modifier
                    .width(84.dp)
                    .background(
                        if (active) tint.copy(alpha = 0.13f) else K.panel,
                        RoundedCornerShape(KDim.radius),
                    )
                    .border(1.dp, if (active) tint else K.line, RoundedCornerShape(KDim.radius))
                    .clickable { onSelect(t) }
                    .padding(horizontal = 9.dp, vertical = 8.dp),
            ) {
                // The leading "KAVIX " is stripped from the display name to fit the narrow card; a
                // name without that prefix is shown unchanged.
                Text(
                    t.display.removePrefix("KAVIX "),
                    color = if (active) tint else K.inkMuted,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp,
                )
                Spacer(Modifier.height(3.dp))
                // Both percentages are formatted with no decimals under `Locale.US`, so the digits
                // stay ASCII whatever the device locale; riskPct 1.0 and targetPct 3.0 give "1% →
                // 3%".
                KFigure(
                    "${String.format(Locale.US, "%.0f%%", t.riskPct)} → ${String.format(Locale.US, "%.0f%%", t.targetPct)}",
                    size = 11,
                    color = if (active) K.ink else K.inkFaint,
                    weight = FontWeight.Medium,
                )
                // "PAPER ONLY" is checked first, so a tier that is both ineligible for real money
                // and not server-backed shows only that badge, whatever the account type.
                if (!t.realEligible) {
                    Spacer(Modifier.height(3.dp))
                    Text("PAPER ONLY", color = K.bear, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
                } else if (!t.serverBacked) {
                    Spacer(Modifier.height(3.dp))
                    Text("LOCAL", color = K.inkDim, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
                }
            }
        }
    }
    Spacer(Modifier.height(KDim.gapS))
    Text(
        buildString {
            append(selected.note)
            append(" Five losing trades in a row would cost about ")
            append(String.format(Locale.US, "%.0f%%", selected.fiveLossDrawdownPct))
            append(" of the account.")
            // The real-money warning appears only when the account is real; otherwise a tier that
            // is not server-backed gets the device-only notice, and this applies even to a
            // paper-only tier on a non-real account.
            if (!selected.realEligible && view.isRealMoney) {
                append(" This plan cannot be used on a REAL account — paper and demo only.")
            } else if (!selected.serverBacked) {
                append(" Saved on this device only; the server has not yet published this plan.")
            }
        },
        color = if (selected == Tier.APEX) K.bear else K.inkDim,
        fontSize = 12.sp,
        lineHeight = 14.sp,
    )
}

// ── Plan ────────────────────────────────────────────────────────────────

@Composable
private fun PlanView(
    state: ClientState,
    plan: BrokerAiPlanEvidence,
    tier: Tier,
) {
    // Equity and currency come from the first broker connection only; with no connection the
    // equity is null and the currency below falls back to "USD".
    val connection = state.brokerConnections.firstOrNull()
    val equity = connection?.figures?.equity?.toDoubleOrNull()
    // The quote is looked up under the plan's symbol first, then under its broker symbol, because
    // either name may key the quote map.
    val quote = state.brokerMarketQuotes[plan.symbol]
        ?: state.brokerMarketQuotes[plan.brokerSymbol]

    // The upper bound of the entry band is preferred over the lower; for entryLow "1.0850" and
    // entryHigh "1.0855" the projection uses 1.0855, and it uses the low bound only when the high
    // one is missing or unparseable.
    val entry = plan.entryHigh?.toDoubleOrNull() ?: plan.entryLow?.toDoubleOrNull()
    val stop = plan.stopLoss?.toDoubleOrNull()
    val currency = connection?.currency ?: "USD"
    val projection = RewardProjection.build(
        tier = tier,
        currency = currency,
        equity = equity,
        entry = entry,
        stop = stop,
        spreadPrice = quote?.quote?.spread?.toDoubleOrNull(),
        riskReward = plan.riskReward?.toDoubleOrNull(),
        confidence = plan.confidence.toDoubleOrNull(),
        0,
    )

    // ── Evidence ────────────────────────────────────────────────────────
    EvidenceLine("Risk cleared", "${state.brokerAiRisk?.checks?.count { it.status == "PASSED" } ?: 0} of ${state.brokerAiRisk?.checks?.size ?: 0} checks passed", ok = state.brokerAiRisk?.checks?.let { c -> c.isNotEmpty() && c.all { it.status == "PASSED" } } == true)
    // Venue data counts as ok only when the captured quote is at most 60 seconds old; an age of 45
    // shows a tick, and an age of 61 shows "!".
    EvidenceLine("Venue data", "captured ${plan.quoteAgeSeconds}s ago · ${plan.quoteSource}", ok = plan.quoteAgeSeconds <= 60)

    Spacer(Modifier.height(KDim.gapM))
    KRule(true)
    Spacer(Modifier.height(KDim.gapM))

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(plan.symbol, color = K.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // Underscores in the regime become spaces and the text is lowercased, so "TREND_UP"
            // renders as "trend up".
            Text(
                "${tier.display} · ${plan.timeframe} · ${plan.regime.replace('_', ' ').lowercase()}",
                color = K.inkDim, fontSize = 12.sp, fontFamily = interFamily,
                style = KavixType.tabular,
            )
        }
        // Only the exact string "BUY" gets the bull colours; any other decision value is drawn
        // with the bear colours.
        KChip(
            plan.decision,
            if (plan.decision == "BUY") K.bull else K.bear,
            if (plan.decision == "BUY") K.bullWash else K.bearWash,
            large = true,
        )
    }

    Spacer(Modifier.height(KDim.gapL))

    // ── Reward ──────────────────────────────────────────────────────────
    RewardBlock(projection)

    Spacer(Modifier.height(KDim.gapL))

    // ── Levels ──────────────────────────────────────────────────────────
    KLabel("Levels")
    Spacer(Modifier.height(KDim.gapS))
    // The levels form a bordered two-by-two grid in which 1dp boxes act as the vertical and
    // horizontal dividers between weighted cells.
    Column(Modifier.fillMaxWidth().border(1.dp, K.line, RoundedCornerShape(KDim.radius))) {
        Row(Modifier.fillMaxWidth()) {
            // Only the Entry cell passes both bounds, so it alone can show a range; the other
            // cells pass null as the upper value and show a single level.
            LevelCell("Entry", plan.entryLow, plan.entryHigh, K.ink, Modifier.weight(1f))
            Box(Modifier.width(1.dp).height(46.dp).background(K.line))
            LevelCell("Stop", plan.stopLoss, null, K.bear, Modifier.weight(1f))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(K.line))
        Row(Modifier.fillMaxWidth()) {
            LevelCell("Target 1", plan.takeProfit1, null, K.inkMuted, Modifier.weight(1f))
            Box(Modifier.width(1.dp).height(46.dp).background(K.line))
            LevelCell("Final target", plan.takeProfit2, null, K.bull, Modifier.weight(1f))
        }
    }

    Spacer(Modifier.height(KDim.gapL))
    KLabel("Invalidated if")
    Spacer(Modifier.height(4.dp))
    KBody(plan.invalidation, size = 12, color = K.inkMuted)

    Spacer(Modifier.height(KDim.gapL))

    // ── The control ─────────────────────────────────────────────────────
    // No real-order path exists in this build, so the button does nothing.
    KButton(
        "Authorise on paper",
        true,
        onClick = {},
    )
    Spacer(Modifier.height(KDim.gapS))
    Text(
        "Paper only. KAVIX has no live execution adapter in this build, so no order can reach your broker.",
        color = K.inkDim, fontSize = 12.sp, lineHeight = 14.sp,
    )
}

// ── NO_TRADE ────────────────────────────────────────────────────────────

@Composable
private fun NoTradeView(verdict: String, reason: String?, eligible: Int) {
    // Only the verdict "NO_TRADE" counts as a completed decision; every other verdict is presented
    // as a failure to analyse, with the warn tint and the verdict text as the chip.
    val good = verdict == "NO_TRADE"
    KPanel(
        border = if (good) K.bull.copy(alpha = 0.45f) else K.warn.copy(alpha = 0.45f),
        wash = if (good) K.bullWash else K.warnWash,
    ) {
        KChip(
            if (good) "DECISION COMPLETE" else verdict.replace('_', ' '),
            if (good) K.bull else K.warn,
            if (good) K.bullWash else K.warnWash,
        )
        Spacer(Modifier.height(8.dp))
        KBody(
            if (good) "KAVIX decided not to trade" else "KAVIX could not analyse",
            size = 16,
            weight = FontWeight.Bold,
        )
        Spacer(Modifier.height(5.dp))
        // An explicit reason from the scan always overrides the verdict-based fallback text.
        KBody(
            reason ?: when (verdict) {
                "NO_FRESH_BROKER_DATA" -> "Your terminal's prices are too old to act on. KAVIX waited rather than guessing."
                "BRIDGE_UNHEALTHY" -> "The bridge is not healthy, so nothing was analysed."
                else -> "No setup met your rules."
            },
            size = 13, color = K.inkMuted,
        )
        Spacer(Modifier.height(8.dp))
        // The count is pluralised by hand: 1 gives "1 instrument was checked.", while 0 or 3 give
        // "0 instruments were" or "3 instruments were".
        KBody(
            if (good)
                "Choosing not to trade is a result, not a failure. ${eligible} instrument" +
                    (if (eligible == 1) " was" else "s were") + " checked."
            else
                "${eligible} instrument" + (if (eligible == 1) " was" else "s were") + " eligible when this ran.",
            size = 11, color = K.inkDim,
        )
    }
}

@Composable
private fun IdleView(view: KavixStatusView, onScan: () -> Unit) {
    KPanel {
        KBody(view.status.plain, size = 14, weight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        KBody(
            if (view.hasConnection)
                "Run a check to see what KAVIX makes of your instruments right now."
            else
                "Once an account is paired, KAVIX reads your own terminal's prices — never a substitute feed.",
            size = 12, color = K.inkMuted,
        )
        Spacer(Modifier.height(11.dp))
        // The scan button receives `hasConnection`, the same flag that picks the hint text above,
        // so both follow the pairing state together.
        KButton("Check my markets", true, view.hasConnection, onScan)
    }
    Spacer(Modifier.height(KDim.gapL))
    KLabel("What a KAVIX plan shows you")
    Spacer(Modifier.height(KDim.gapS))

    // These are static label and detail pairs, destructured in the loop into one bulleted row
    // each.
    listOf(
        "Max planned risk" to "What you lose if the stop fills as planned, in % and in cash.",
        "Projected gain after costs" to "Gross and net side by side. Never gross on its own.",
        "R:R and evidence quality" to "Win rate, expectancy and drawdown — or INSUFFICIENT SAMPLE when there is not enough history to judge.",
        "Entry, stop and targets" to "The exact levels, plus what would invalidate the plan.",
        "Why, in plain English" to "Including why KAVIX decided NOT to trade, which is a result rather than a failure.",
    ).forEach { (what, detail) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
            // The 4dp dot gets a 5dp top pad so that it lines up with the first line of the label
            // beside it, which is top-aligned.
            Box(
                Modifier.padding(top = 5.dp, end = 9.dp).width(4.dp).height(4.dp).background(K.accent, RoundedCornerShape(2.dp)),
            )
            Column {
                KBody(what, size = 12, weight = FontWeight.SemiBold)
                KBody(detail, size = 11, color = K.inkDim)
            }
        }
    }
    Spacer(Modifier.height(KDim.gapL))
    KBody(
        "Nothing is placed without your authorisation, and this build has no live execution adapter — so no order can reach your broker from this app.",
        size = 11, color = K.inkDim,
    )
}

// ── Evidence line ───────────────────────────────────────────────────────

@Composable
private fun EvidenceLine(title: String, detail: String, ok: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // The fixed 16dp mark column keeps the titles aligned whether the row shows the tick or
        // the "!".
        Text(
            if (ok) "✓" else "!",
            modifier = Modifier.width(16.dp),
            color = if (ok) K.bull else K.warn,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
        )
        Column {
            KBody(title, size = 12, weight = FontWeight.SemiBold)
            Text(
                detail, color = K.inkDim, fontSize = 12.sp,
                fontFamily = interFamily, style = KavixType.tabular,
            )
        }
    }
}

// ── Level cell ──────────────────────────────────────────────────────────

@Composable
private fun LevelCell(label: String, low: String?, high: String?, tint: Color, modifier: Modifier = Modifier) {
    // A cell shows "unavailable" only when both bounds are null, and shows "low–high" when both
    // exist and differ as strings, so "1.0850" and "1.0855" become "1.0850–1.0855"; otherwise it
    // shows whichever single value is present.
    val value = when {
        low == null && high == null -> null
        high != null && low != null && high != low -> "$low–$high"
        else -> low ?: high
    }
    // The caller's modifier, which carries the row weight, is applied first, and the panel
    // background and padding are chained after it.
    Column(modifier.background(K.panel).padding(horizontal = 11.dp, vertical = 8.dp)) {
        KLabel(label)
        Spacer(Modifier.height(3.dp))
        if (value != null) {
            KFigure(value, size = 13, color = tint)
        } else {
            Text("unavailable", color = K.inkDim, fontSize = 12.sp)
        }
    }
}
