/*
 * Renders a screen where a client picks a risk package, sets an optional daily objective and
 * requests a subscription plan. WebPackages reads ClientState, filters the listed packages against
 * the plan's per-trade cap (always keeping the current one), and hands each shown package to
 * PackCard and each plan to PlanTier. Every user action leaves only through the callbacks, so a
 * change shows up once the host supplies a new ClientState. onLoad runs once when the screen
 * enters composition, and system back goes to onBack. pct and percent format numbers for display,
 * and Fact draws one label/value tile inside PackCard.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.RiskReward
import com.sellatia.trader.data.SubscriptionPlan
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxAmberLine
import com.sellatia.trader.ui.fxAmberSoft
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxCard
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxField
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.fxToneGood
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import java.util.Locale
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.Brush
import com.sellatia.trader.ui.fxAccentDeep
import com.sellatia.trader.ui.fxBrandInk
import com.sellatia.trader.ui.fxSurfaceAlt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/**
 * Stateless screen: it reads state and emits events, and onSetObjective is optional, so the
 * daily-objective chips vanish when the host leaves it null.
 */
@Composable
internal fun WebPackages(
    state: ClientState,
    onLoad: () -> Unit,
    onSelectStyle: (String) -> Unit,
    onRequestPlan: (String) -> Unit,
    onOpenTerms: () -> Unit,
    onBack: () -> Unit,
    onSetObjective: ((Double) -> Unit)? = null,
) {
    // While this screen is composed the system back gesture is intercepted, so it and the back row
    // both end in the same onBack.
    BackHandler(onBack = onBack)
    // Keyed on Unit, the effect fires once per entry into composition, not on each recomposition,
    // so later state changes never trigger a reload from here.
    LaunchedEffect(Unit) { onLoad() }

    val packs = state.riskPacks
    // A style picked in state wins over the server's selected code, so the highlight and the
    // "Current" badge follow the user's pick before the packages are refreshed.
    val current = state.selectedStyle ?: packs?.selected
    val cap = state.subscription?.maxRiskPerTradePct
    val listed = packs?.packs.orEmpty()
    // The current package is kept even when RiskPackRules.allowed rejects it for this cap, so the
    // user's active package never disappears from the list.
    val available = listed.filter { RiskPackRules.allowed(it, cap) || it.code == current }
    // Counts the packages hidden by the filter; e.g. 5 listed and 3 available gives 2, which
    // drives the "need a plan" notice under the list.
    val locked = listed.size - available.size

    Column(
        webGround(Modifier.fillMaxSize()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WebBackRow(title = "Risk level", onBack = onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            WebHeading(
                title = "Change risk level",
                body = "You choose how much one trade may risk. Each package shows it in % and in " +
                    "money for your balance, with the loss limits that stop trading.",
                kicker = "KAVIX AI · YOUR RISK, YOUR CHOICE",
            )

            // ── The user's own numbers. ──
            if (packs != null) {
                // One shape is used for both clip and border, so the outline follows the clipped
                // corners exactly.
                val shape = RoundedCornerShape(14.dp)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(fxField)
                        .border(1.dp, fxBorder, shape)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row {
                        Text("Your balance", modifier = Modifier.weight(1f), color = fxMuted, fontSize = 13.sp)
                        Text(
                            cash(packs.equity, packs.currency),
                            color = fxText,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Row {
                        Text("Your plan allows", modifier = Modifier.weight(1f), color = fxMuted, fontSize = 13.sp)
                        // The cap goes through its Double toString and then pct, so 2.0 becomes
                        // "2.0" and shows as "up to 2% per trade"; a null cap shows the fallback
                        // text.
                        Text(
                            cap?.let { "up to ${pct(it.toString())} per trade" } ?: "Not stated by your plan",
                            color = fxText,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // The daily profit objective, picked from the goals the packages publish.
            val goals = packs?.packs.orEmpty().mapNotNull { it.goalDailyPct?.toDoubleOrNull() }.distinct().sorted()
            // Goals come from packages whose goalDailyPct parses as a number, de-duplicated and
            // sorted ascending; e.g. "1.0", "0.5", "1" give [0.5, 1.0]. With no parseable goal, or
            // no callback, the whole block is skipped.
            if (onSetObjective != null && goals.isNotEmpty()) {
                Text("Daily objective", color = fxText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.snug)
                // The selected index is found by exact Double equality with objectivePct, so a
                // stored objective not in the list gives -1. A tap maps the chip index back into
                // the same sorted list.
                WebChips(goals.map { pct(it.toString()) }, goals.indexOf(state.objectivePct)) { onSetObjective(goals[it]) }
                Text(
                    if (state.objectivePending) "Sizing the packages to your objective…"
                    else "A goal, never a promise: KAVIX aims for it inside your loss limits.",
                    color = fxMuted, fontSize = 12.sp,
                )
            }

            Text(
                "Risk packages",
                color = fxText,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = KavixType.snug,
            )

            // Branch order matters: the unavailable message shows only while packs is still null,
            // so once packages arrive the list is drawn even if riskPacksUnavailable is set.
            when {
                packs == null && state.riskPacksUnavailable != null ->
                    Text(state.riskPacksUnavailable, color = fxBear, fontSize = 13.sp)
                packs == null ->
                    Text("Loading your packages…", color = fxMuted, fontSize = 13.sp)
                else -> {
                    val agent = state.autopilot?.agent
                    available.forEach { pack ->
                        val selected = pack.code == current
                        // For the selected pack, prefer the agent's goal; otherwise use the pack's own.
                        val selectedAgent = if (selected && agent != null) agent else null
                        // The agent's objective replaces the pack's goal only on the selected
                        // card, and each field falls back on its own; an agent with a daily
                        // objective but no weekly one still shows the pack's weekly goal.
                        val daily = selectedAgent?.objectiveDailyPct ?: pack.goalDailyPct
                        val weekly = selectedAgent?.objectiveWeeklyPct ?: pack.goalWeeklyPct
                        PackCard(
                            pack = pack,
                            current = selected,
                            currency = packs.currency,
                            busy = state.busy,
                            goal = RiskReward.goalLine(daily, weekly),
                            onUse = { onSelectStyle(pack.code) },
                        )
                    }
                    // Shown only when the cap hid something, and the wording agrees with the
                    // count: 1 gives "1 higher-risk package needs…", 3 gives "3 higher-risk
                    // packages need…".
                    if (locked > 0) {
                        val needs = if (locked == 1) "needs" else "need"
                        val plural = if (locked == 1) "" else "s"
                        Text(
                            "$locked higher-risk package$plural $needs a plan that allows more risk per trade.",
                            color = fxMuted,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    // Footnote naming the symbol, price, stop distance and equity the money
                    // figures on the cards were computed from.
                    Text(
                        "Figures priced on ${packs.symbol} at ${packs.price} with a " +
                            "${packs.stopPips}-pip stop, on ${cash(packs.equity, packs.currency)} equity.",
                        color = fxMuted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }

            // ── Plans. Assignment is manual, so the action is a request. ──
            if (state.plans.isNotEmpty()) {
                Text(
                    "Plans",
                    color = fxText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.snug,
                )
                // A plan counts as current when its code matches the subscription's planCode; with
                // no subscription, no card is marked current.
                state.plans.forEach { plan ->
                    PlanTier(
                        plan = plan,
                        current = plan.code == state.subscription?.planCode,
                        busy = state.busy,
                        onRequest = { onRequestPlan(plan.code) },
                    )
                }
                Text(
                    "No payment is taken in the app — KAVIX reviews the request and assigns the plan.",
                    color = fxMuted,
                    fontSize = 12.sp,
                )
            }

            // ── Terms. ──
            val termsShape = RoundedCornerShape(16.dp)
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(termsShape)
                    .background(fxAmberSoft)
                    .border(1.dp, fxAmberLine, termsShape)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Risk terms", color = fxGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // A blank disclosure is treated like a missing one, so the fallback sentence shows
                // instead of an empty line.
                Text(
                    packs?.disclosure?.ifBlank { null }
                        ?: "Trading involves risk. A package limits it; it cannot remove it.",
                    color = fxChipInk,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // clickable comes before padding in the chain, so the top padding is part of the
                // tappable area.
                Text(
                    "Read the full risk disclosure",
                    modifier = Modifier
                        .clickable { onOpenTerms() }
                        .padding(top = 4.dp),
                    color = fxAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Forwards the package's code to the selection callback.
 */
private fun selectStyleLambda(onSelectStyle: (String) -> Unit, pack: RiskPack) {
    onSelectStyle(pack.code)
}

/**
 * Forwards the plan's code to the request callback.
 */
private fun requestPlanLambda(onRequestPlan: (String) -> Unit, plan: SubscriptionPlan) {
    onRequestPlan(plan.code)
}

/**
 * Parses as BigDecimal to drop trailing zeros without float rounding, and toPlainString avoids
 * exponent form: "1.50" gives "1.5%", "100" gives "100%" rather than "1E+2%". A non-numeric string
 * passes through unchanged with "%" appended.
 */
private fun pct(value: String): String =
    "${value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: value}%"

// Values up to 1.0 are treated as fractions and scaled to percent.
private fun percent(value: String): String {
    // A string that does not parse is returned as-is, without a "%" sign, unlike pct.
    val n = value.toDoubleOrNull() ?: return value
    // The boundary is inclusive, so "1" reads as a fraction and shows "100%", while "0.65" gives
    // "65%" and "72" stays "72%".
    val pct = if (n <= 1.0) n * 100.0 else n
    // Whole values print with no decimals; any other value is rounded to one place with a dot
    // separator whatever the device locale, e.g. 65.55 shows "65.6%" and 0.6555 shows "65.5%".
    val text = if (pct % 1.0 == 0.0) pct.toInt().toString() else String.format(Locale.ENGLISH, "%.1f", pct)
    return "$text%"
}

/**
 * One fact tile; the caller supplies weight and fillMaxHeight so that paired tiles split the row
 * width and match heights.
 */
@Composable
private fun Fact(label: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(fxField)
            .border(1.dp, fxBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 11.dp, vertical = 9.dp)
    ) {
        Text(label, color = fxMuted, fontSize = 12.sp)
        Spacer(Modifier.height(3.dp))
        Text(value, color = fxText, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
    }
}

// Draws one risk package with its name, tagline, sizing facts, notes and the button that selects it.
@Composable
private fun PackCard(pack: RiskPack, current: Boolean, currency: String, busy: Boolean, goal: String? = null, onUse: () -> Unit) {
    // The current package gets a thicker accent border; the others keep the plain 1 dp border.
    Column(
        Modifier.webCard(
            border = if (current) fxAccent else fxBorder,
            borderWidth = if (current) 1.5.dp else 1.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title row + the one-trade $ risk the plan implies.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(pack.name, color = fxText, fontSize = 18.sp, letterSpacing = KavixType.snug,
                    fontWeight = FontWeight.ExtraBold)
                Text(pack.tagline, color = fxMuted, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // The right-hand column pairs the per-trade risk as a percent with the same risk in
            // money for this balance.
            Column(Modifier.padding(end = 8.dp), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End) {
                Text(pct(pack.riskPerTradePct), color = fxText, fontSize = 18.sp, letterSpacing = KavixType.snug,
                    fontWeight = FontWeight.ExtraBold)
                Text("${cash(pack.riskPerTrade, currency)} / trade", color = fxAccent, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold)
            }
            if (current) {
                Text(
                    "Current",
                    Modifier.clip(RoundedCornerShape(50)).background(fxAccent.copy(alpha = 0.14f))
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    color = fxAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
        }

        // What one losing trade can cost, plus the optional goal line.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The max-loss line always shows, while the goal line appears only when
            // RiskReward.goalLine returned a non-null string.
            Text(
                RiskReward.maxLossLine(pack.riskPerTradePct, pack.riskPerTrade, currency),
                color = fxBear, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            )
            goal?.let { Text(it, color = fxChipInk, fontSize = 13.sp, lineHeight = 18.sp) }
        }

        // Label/value pairs; some facts pair a percent with money, while the weekly limit shows
        // money only and lot size is shown raw.
        val facts = listOf(
            "Risk per trade" to "${pct(pack.riskPerTradePct)} · ${cash(pack.riskPerTrade, currency)}",
            "Daily safety limit" to "${pct(pack.maxDailyLossPct)} · ${cash(pack.maxDailyLoss, currency)}",
            "Weekly safety limit" to cash(pack.maxWeeklyLoss, currency),
            "Trades per day" to "Up to ${pack.maxTradesPerDay}",
            "Open at once" to "Up to ${pack.maxOpenPositions}",
            "Min AI confidence" to percent(pack.minAiConfidence),
            "Lot size" to pack.lots,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked(2) lays the facts out in rows of two; with seven facts the last row holds
            // "Lot size" alone, and its single weight(1f) makes it span the full width.
            facts.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { (label, value) ->
                        Fact(label, value, Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }

        Text(
            "${pack.horizon} · ${pack.frequency} · holds ${pack.holding}",
            color = fxMuted, fontSize = 12.sp,
        )
        // Warn when the package's lot falls below the broker's minimum at this equity.
        if (pack.belowMinimumLot) {
            // Shown only when the pack is flagged below the broker minimum lot; the card and its
            // button remain active.
            Text(
                "At this equity the package's lot is below your broker's minimum, so it cannot trade as sized.",
                color = fxGold, fontSize = 13.sp, lineHeight = 17.sp,
            )
        }
        // Each note is drawn as its own bullet line, in list order.
        pack.notes.forEach { note ->
            Text("•  $note", color = fxChipInk, fontSize = 13.sp, lineHeight = 17.sp)
        }

        val shape = RoundedCornerShape(12.dp)
        // The current package gets a flat, non-clickable button; the others get the gradient.
        // Clicks are also disabled while busy, so a second selection can't be sent during an
        // update.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 46.dp)
                .clip(shape)
                .then(
                    if (current) Modifier.background(fxSurfaceAlt)
                    else Modifier.background(Brush.linearGradient(listOf(fxAccent, fxAccentDeep)))
                )
                .clickable(enabled = !current && !busy, onClick = { onUse() }),
            contentAlignment = Alignment.Center,
        ) {
            // Label precedence is current, then busy, then the default, so the current card never
            // shows "Updating…".
            Text(
                if (current) "Your package" else if (busy) "Updating…" else "Use this package",
                color = if (current) fxMuted else fxBrandInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Plan tier card: header, price, feature list, audience line and request button.
@Composable
private fun PlanTier(plan: SubscriptionPlan, current: Boolean, busy: Boolean, onRequest: () -> Unit) {
    // Same border rule as PackCard: accent and 1.5 dp for the current plan.
    Column(
        modifier = Modifier.webCard(
            border = if (current) fxAccent else fxBorder,
            borderWidth = if (current) 1.5.dp else 1.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(plan.name, color = fxText, fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.snug)
                    // The badge pill is drawn only when the plan has a badge.
                    plan.badge?.let { badge ->
                        Text(
                            badge, color = fxGold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(fxGold.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                }
                Text(plan.tagline, color = fxMuted, fontSize = 13.sp, lineHeight = 17.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Price and currency go through the same cash formatter used for package figures.
                Text(cash(plan.monthlyPrice, plan.currency), color = fxText,
                    fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.snug)
                Text("per month", color = fxMuted, fontSize = 12.sp)
            }
        }
        // Shows at most the first six features, so longer lists are cut off.
        plan.features.take(6).forEach { feature ->
            Text("✓  $feature", color = fxChipInk, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // Audience is lowercased and underscores in the suggested style become spaces, e.g. "a_b"
        // reads "a b".
        Text(
            "For ${plan.audience.lowercase()} · suggested package ${plan.suggestedRiskStyle.replace('_', ' ')}",
            color = fxMuted, fontSize = 12.sp,
        )
        val shape = RoundedCornerShape(12.dp)
        // An outlined button: accent border when requestable, muted when current. It is disabled
        // for the current plan or while busy, but unlike PackCard its label does not change while
        // busy.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(shape)
                .background(if (current) fxSurfaceAlt else Color.Transparent)
                .border(1.dp, if (current) fxBorder else fxAccent, shape)
                .clickable(enabled = !current && !busy, onClick = { onRequest() }),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (current) "Your plan" else "Request this plan",
                color = if (current) fxMuted else fxAccent,
                fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
        }
    }
}
