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

@Composable
internal fun WebPackages(
    state: ClientState,
    onLoad: () -> Unit,
    onSelectStyle: (String) -> Unit,
    onRequestPlan: (String) -> Unit,
    onOpenTerms: () -> Unit,
    onBack: () -> Unit,
) {
    // Sends system back through the same onBack as the back row, so both leave the screen the same
    // way.
    BackHandler(onBack = onBack)
    // Keyed on Unit, so onLoad runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }

    val packs = state.riskPacks
    // A local selectedStyle wins over the selection sent with the packs. When both are null, no
    // card is marked current.
    val current = state.selectedStyle ?: packs?.selected
    val cap = state.subscription?.maxRiskPerTradePct
    val listed = packs?.packs.orEmpty()
    // A pack stays listed when RiskPackRules.allowed accepts it for the plan cap, or when it is
    // the current one, so a current pack over the cap is still shown and can still be updated.
    val available = listed.filter { RiskPackRules.allowed(it, cap) || it.code == current }
    // Counts only hidden packs, and the current pack is never counted. For example, 5 listed with
    // 3 kept gives 2 locked. When packs is null both lists are empty and this is 0.
    val locked = listed.size - available.size

    Column(
        Modifier.fillMaxSize().webGround(),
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
                // The same shape is used for clip and border so the outline follows the clipped
                // corners.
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
                        // A null cap shows a fixed text. Otherwise the value's toString gets a "%"
                        // added.
                        Text(
                            cap?.let { "up to ${pct(it.toString())} per trade" } ?: "Not stated by your plan",
                            color = fxText,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Text(
                "Risk packages",
                color = fxText,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = KavixType.snug,
            )

            when {
                // This branch must come before the loading one, or a failed load would read as
                // loading forever. Once packs exist, an unavailable message is ignored and the
                // packs are shown.
                packs == null && state.riskPacksUnavailable != null ->
                    Text(state.riskPacksUnavailable, color = fxBear, fontSize = 13.sp)
                packs == null ->
                    Text("Loading your packages…", color = fxMuted, fontSize = 13.sp)
                else -> {
                    val reward = state.autopilot?.agent
                    available.forEach { pack ->
                        val selected = pack.code == current
                        // For the selected pack, prefer the agent's goal; otherwise use the pack's own.
                        val views = if (selected && reward != null) reward else null
                        val daily = views?.objectiveDailyPct ?: pack.goalDailyPct
                        val weekly = views?.objectiveWeeklyPct ?: pack.goalWeeklyPct
                        PackCard(
                            pack = pack,
                            current = selected,
                            currency = packs.currency,
                            busy = state.busy,
                            goal = RiskReward.goalLine(daily, weekly),
                            onUse = { onSelectStyle(pack.code) },
                        )
                    }
                    if (locked > 0) {
                        // Builds the plural by hand: 1 gives "1 higher-risk package needs …", and
                        // 2 gives "2 higher-risk packages need …".
                        val needs = if (locked == 1) "needs" else "need"
                        val of = if (locked == 1) "" else "s"
                        Text(
                            "$locked higher-risk package$of $needs a plan that allows more risk per trade.",
                            color = fxMuted,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    // States the symbol, price, stop and equity the pack figures were priced with.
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
                // The whole plans section, including this heading, is left out when there are no
                // plans.
                Text(
                    "Plans",
                    color = fxText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.snug,
                )
                // A plan is current only when its code matches the subscription's planCode. With
                // no subscription, no plan is current.
                state.plans.forEach { plan ->
                    PlanTier(
                        plan = plan,
                        current = plan.code == state.subscription?.planCode,
                        busy = state.busy,
                        onRequest = { onRequestPlan(plan.code) },
                    )
                }
                // The request button only asks for a plan, and assignment happens outside the app.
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
                // A blank disclosure is treated like a missing one, so the fallback text always
                // shows.
                Text(
                    packs?.disclosure?.ifBlank { null }
                        ?: "Trading involves risk. A package limits it; it cannot remove it.",
                    color = fxChipInk,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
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

/** One package on the web screen — its real numbers, and what you can expect with them. */
@Composable
private fun PackCard(
    pack: RiskPack,
    current: Boolean,
    currency: String,
    busy: Boolean,
    goal: String? = null,
    onUse: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(if (current) fxAmberSoft else fxCard)
            .border(1.dp, if (current) fxGold else fxBorder, CardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The medallion shows which package this is, at a fixed width.
            PackMedallion(pack, current, modifier = Modifier.width(72.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(pack.name, color = fxText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(pack.riskPerTrade, color = fxAccent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
            // Only the current card shows a money figure. The others show a prompt instead.
            Text(
                if (current) cash(pack.effectiveLossUsd, currency) else "tap to use",
                color = if (current) fxGold else fxMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(pack.plainDescription, color = fxChipInk, fontSize = 12.5.sp, lineHeight = 17.sp)

        // The selected package shows its published trades and its reward goal.
        if (current) {
            // If no goal line was passed in, RiskReward.OUTCOME stands in for it.
            Text(
                "${RiskReward.additionsCountLine(pack.newTradesPerDay, pack.maxConcurrent)} · ${goal ?: RiskReward.OUTCOME}",
                color = fxToneGood,
                fontSize = 11.5.sp,
                lineHeight = 15.sp,
            )
            Row(
                Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) { ActiveBadge(modifier = Modifier.fillMaxWidth()) }
                // Update calls the same onUse as "Use this package", so it re-sends the pack's own
                // code.
                Box(Modifier.weight(1f)) {
                    KxButton("Update", enabled = !busy, variant = KxButtonVariant.Secondary, onClick = onUse)
                }
            }
        } else {
            KxButton(
                "Use this package",
                modifier = Modifier.padding(top = 2.dp),
                enabled = !busy,
                variant = KxButtonVariant.Secondary,
                onClick = onUse,
            )
        }
    }
}

/**
 * One subscription tier. The request action is shown only when the plan is not the
 * current one, has no request waiting and can be requested.
 */
@Composable
private fun PlanTier(
    plan: SubscriptionPlan,
    current: Boolean,
    busy: Boolean,
    onRequest: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(fxCard)
            .border(1.dp, if (current) fxAccent else fxBorder, CardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(plan.name, modifier = Modifier.weight(1f), color = fxText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(plan.priceLabel, color = fxGold, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        }

        // Fees appear in a fixed order, trading then billing. With neither set, charges holds one
        // entry, so it is never empty.
        val charges = mutableListOf<String>()
        plan.tradingFeeBps?.let { charges += planProfileValue(it, " per trade") }
        plan.billingFeePct?.let { charges += planProfileValue(it, " account billing") }
        if (charges.isEmpty()) charges += "No plan fee"

        val targets = listOfNotNull(
            plan.maxPacksLabel,
            plan.targets.monthlyTargetLabel?.let { "monthly target $it" },
        )
        // Charges is never empty, so the summary never starts with a separator. Targets are
        // appended only when there is at least one.
        val summary = buildString {
            append(charges.joinToString(" · "))
            if (targets.isNotEmpty()) append(" · ").append(targets.joinToString(" · "))
        }
        Text(summary, color = fxMuted, fontSize = 12.sp, lineHeight = 16.sp)

        // features is shown only when it is non-null and has text.
        if (!plan.features.isNullOrBlank()) {
            Text(plan.features, color = fxChipInk, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        // With no cap and no review cadence this joins to an empty string, and the line below then
        // hides it.
        val disclosure = listOfNotNull(
            plan.maxRiskPerTradePct?.let { "Caps any one trade at about ${pct(it.toString())} of balance" },
            plan.targets.reviewCadence,
        ).joinToString(" · ")
        if (disclosure.isNotBlank()) {
            Text(disclosure, color = fxMuted, fontSize = 11.5.sp, lineHeight = 15.sp)
        }

        when {
            // The order sets priority: current beats pending, and pending beats requestable. A
            // plan that is none of these gets no action at all.
            current -> ActiveBadge(modifier = Modifier.padding(top = 2.dp))
            plan.requestPending -> Text(
                "Request waiting for review",
                modifier = Modifier.padding(top = 2.dp),
                color = fxGold,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
            )
            plan.requestable -> KxButton(
                "Request this plan",
                modifier = Modifier.padding(top = 2.dp),
                enabled = !busy,
                variant = KxButtonVariant.Secondary,
                onClick = onRequest,
            )
        }
    }
}

/** A percentage value as shown on the screen. */
private fun pct(value: String): String = "$value%"
