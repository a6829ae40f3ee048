/*
 * Renders the home screen's state cards, plus the risk/reward readouts that other screens can
 * reuse. HomeStateStack takes the ordered card list and sends each entry to the activation-wait,
 * reconnect or onboarding card, wiring in callbacks from HomeCardActions. OnboardingCard takes its
 * text from homeCardCopy and its progress from HomeStates.stepsDone. It then builds the card from
 * CardBadge, StepBar and, for the autopilot card only, RiskRewardPair. Each animated composable
 * reads rememberReducedMotion itself and passes the flag on to the transition or to rememberLoop.
 * PositionRiskRewardLine stands apart: it turns one open position into a two-row risk and reward
 * readout through RiskReward.
 */
package com.sellatia.trader.ui.client

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.HomeCard
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.ui.kavix.rememberReducedMotion
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import com.sellatia.trader.ui.kavix.rememberLoop
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxText
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextOverflow
import com.sellatia.trader.data.HomeStates
import com.sellatia.trader.data.homeCardCopy
import com.sellatia.trader.ui.KavixType
import androidx.compose.ui.text.TextStyle
import com.sellatia.trader.ui.fxAccentDeep
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxMuted
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextAlign
import com.sellatia.trader.data.RiskReward
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import androidx.compose.foundation.layout.Spacer
import com.sellatia.trader.data.BrokerPositionPreview

/**
 * The home screen's stack of state cards, laid out in an animated column.
 * Each [HomeCard] picks its own card: `WAITING_ACTIVATION` renders
 * [WaitingActivationCard] from the [activation] model, `RECONNECTING` renders
 * the reconnect card, and every other card renders the onboarding body.
 */
@Composable
fun HomeStateStack(
    cards: List<HomeCard>,
    planName: String,
    actions: HomeCardActions,
    modifier: Modifier = Modifier,
    activation: ActivationWait? = null,
    brokerName: String = "",
    directLink: Boolean = true,
    /** When the broker was last connected — shown on the Reconnecting card. */
    lastSeen: String? = null,
    // The risk pack and its currency, shown on the Turn-on-autopilot card.
    pack: RiskPack? = null,
    packCurrency: String? = null,
    /** Modifier for the Connect-MT5 card's button. */
    connectModifier: Modifier = Modifier,
) {
    // The reduced-motion flag is captured by the transitionSpec lambda below; when it is true,
    // card swaps have no enter or exit animation.
    val reduced = rememberReducedMotion()
    // contentKey is the whole list, so a transition runs when the list differs by equality,
    // meaning a card was added, removed or reordered; an equal list rebuilt as a new instance does
    // not animate.
    AnimatedContent(
        targetState = cards,
        transitionSpec = { homeCardTransition(reduced) },
        label = "homeCards",
        contentKey = { it },
        modifier = modifier.fillMaxWidth(),
    ) { shown ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cards render in list order, and a card that appears twice in the list renders twice.
            shown.forEach { card ->
                when (card) {
                    // The activation wait is not an onboarding card; a null
                    // model simply omits it.
                    HomeCard.WAITING_ACTIVATION -> activation?.let {
                        // showLater is false here and onLater is a no-op; the check, support and
                        // turn-on callbacks come straight from actions.
                        WaitingActivationCard(
                            wait = it,
                            onCheck = actions.onCheckActivation,
                            onSupport = actions.onOpenSupport,
                            onLater = {},
                            onTurnOn = actions.onTurnOnAutopilot,
                            showLater = false,
                        )
                    }
                    // The reconnect card does not use planName, pack or connectModifier; its
                    // single button calls onConnect.
                    HomeCard.RECONNECTING -> ReconnectingCard(brokerName, directLink, lastSeen, actions.onConnect)
                    else -> OnboardingCard(
                        card, planName,
                        when (card) {
                            // Both plan states share the choose-plan callback.
                            HomeCard.CHOOSE_PLAN, HomeCard.PLAN_PENDING -> actions.onChoosePlan
                            // iconFor's when has no else and lists six values, so once the outer
                            // when has taken WAITING_ACTIVATION and RECONNECTING,
                            // TURN_ON_AUTOPILOT is the only card that reaches the else branch
                            // below.
                            HomeCard.CONNECT_MT5 -> actions.onConnect
                            else -> actions.onTurnOnAutopilot
                        },
                        if (card == HomeCard.CONNECT_MT5) connectModifier
                        else Modifier,
                        // The pack is shown only on the Turn-on-autopilot card.
                        pack = if (card == HomeCard.TURN_ON_AUTOPILOT) pack else null,
                        packCurrency = packCurrency.orEmpty(),
                    )
                }
            }
        }
    }
}

/**
 * Transition between home cards: a soft fade+rise+scale in and a quick fade+lift out,
 * or no animation at all when motion is reduced.
 */
private fun AnimatedContentTransitionScope<List<HomeCard>>.homeCardTransition(reduced: Boolean): ContentTransform =
    if (reduced) {
        // No enter or exit animation; the new list replaces the old one directly.
        EnterTransition.None togetherWith ExitTransition.None
    } else {
        (fadeIn(tween(380, 90, FastOutSlowInEasing)) +
            slideInVertically(tween(420, easing = FastOutSlowInEasing)) { it / 10 } +
            scaleIn(tween(420), initialScale = 0.97f)) togetherWith
            (fadeOut(tween(180)) + slideOutVertically(tween(220)) { -it / 14 }) using
            // For a 400 px card, the enter slide starts 40 px lower (it / 10), and a 420 px card
            // exits 30 px upward (-it / 14). The fade-in waits 90 ms and runs 380 ms, so it ends
            // at 470 ms, after the 420 ms slide and scale. clip = false lets content draw outside
            // the bounds while the size animates over 360 ms.
            SizeTransform(clip = false) { _, _ ->
                tween(360, easing = FastOutSlowInEasing)
            }
    }

/**
 * The when has no else branch, so adding a HomeCard value stops compilation here until that value
 * gets an icon; PLAN_PENDING and WAITING_ACTIVATION share the hourglass.
 */
private fun iconFor(card: HomeCard) = when (card) {
    HomeCard.CHOOSE_PLAN -> Icons.Outlined.WorkspacePremium
    HomeCard.PLAN_PENDING -> Icons.Outlined.HourglassTop
    HomeCard.CONNECT_MT5 -> Icons.Outlined.Link
    HomeCard.WAITING_ACTIVATION -> Icons.Outlined.HourglassTop
    HomeCard.RECONNECTING -> Icons.Outlined.CloudSync
    HomeCard.TURN_ON_AUTOPILOT -> Icons.Outlined.SmartToy
}

/**
 * A 46 dp badge that draws a radial glow and a ring behind a 22 dp icon, all tinted by tone, with
 * the glow and ring alphas driven by the breathe value.
 */
@Composable
private fun CardBadge(icon: ImageVector, tone: Color) {
    val reduce = rememberReducedMotion()
    // Slow breathing glow.
    val breathe by rememberLoop(2800, reduce, 0.5f, true, "badge")
    Box(
        modifier =
            Modifier.size(46.dp)
                .drawBehind {
                    // The centre alpha is 0.30 plus 0.12 times breathe, and the rim stays fixed at
                    // 0.06; for example, breathe 0.5 gives a 0.36 centre.
                    drawCircle(
                        brush =
                            Brush.radialGradient(
                                listOf(
                                    tone.copy(alpha = 0.30f + breathe * 0.12f),
                                    tone.copy(alpha = 0.06f),
                                ),
                            ),
                    )
                    // The ring alpha swings more than the fill, at 0.35 plus 0.25 times breathe,
                    // so breathe 1 gives 0.60. Stroke width is in pixels, which is why it is
                    // multiplied by density to get about 1.4 dp.
                    drawCircle(
                        color = tone.copy(alpha = 0.35f + breathe * 0.25f),
                        style = Stroke(width = 1.4f * density),
                    )
                },
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription leaves the icon unannounced; the card's text next to it
        // carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tone)
    }
}

/* ─── Step bar ─────────────────────────────────────────────── */
// A row of labelled progress steps, each tinted by whether it is done, current or still pending.
@Composable private fun StepBar(done: Int) {
    // There are always exactly three labels; done counts how many are finished.
    val steps = listOf("Plan", "MT5", "Autopilot")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top) {
        steps.forEachIndexed { i, name ->
            val seg = if (i < done) fxAccent else if (i == done) fxGold else fxBorder
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Box(Modifier.fillMaxWidth().height(4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(seg))
                // Text colour switches at i <= done while the bar switches at i < done, so the
                // current step keeps normal text colour on its gold bar.
                Text(if (i < done) "$name ✓" else name,
                    color = if (i <= done) fxText else fxFaint,
                    fontSize = 12.sp, fontWeight = if (i == done) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}

/**
 * Onboarding card: badge and title header, body text, numbered setup steps, the optional
 * risk/reward pair, the step bar and the action button.
 */
@Composable
private fun OnboardingCard(
    card: HomeCard,
    planName: String,
    onAction: () -> Unit,
    buttonModifier: Modifier,
    pack: RiskPack?,
    packCurrency: String,
) {
    // The eyebrow, title, body, step list and button label all come from homeCardCopy for this
    // card and plan name.
    val copy = homeCardCopy(card, planName)
    // A pending plan reads in gold; every other onboarding state uses the accent.
    val tone = if (card == HomeCard.PLAN_PENDING) fxGold else fxAccent
    // The same shape goes to background and border so the gradient fill and the outline share
    // corners; glass gets the matching 18 dp.
    val shape = RoundedCornerShape(18.dp)
    // Modifier order matters here: background and border come before padding, so they cover the
    // full card while the 18 dp padding only insets the content. The fill's top tint is 0.16 in
    // the dark theme and 0.1 otherwise.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glass(18.dp)
            .background(
                Brush.linearGradient(
                    listOf(
                        tone.copy(alpha = if (fxIsDark) 0.16f else 0.1f),
                        Color.Transparent,
                        tone.copy(alpha = 0.05f),
                    ),
                ),
                shape,
            )
            .border(
                1.dp,
                Brush.linearGradient(listOf(tone.copy(alpha = 0.55f), tone.copy(alpha = 0.12f))),
                shape,
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CardBadge(iconFor(card), tone)
            // weight(1f) gives the text column the width left after the badge, so a long title
            // wraps instead of pushing the badge off-screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The eyebrow is held to one line and ellipsized, while the title below has no
                // line limit and wraps.
                Text(
                    text = copy.eyebrow,
                    color = tone,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = KavixType.eyebrow,
                )
                Text(
                    text = copy.title,
                    color = fxText,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.snug,
                    lineHeight = 24.sp,
                )
            }
        }
        Text(
            text = copy.body,
            color = fxChipInk,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        // When the copy has no steps, the list is skipped entirely, and spacedBy adds no gap for
        // it.
        if (copy.steps.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                copy.steps.forEachIndexed { index, step ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(fxAccent, fxAccentDeep))),
                            contentAlignment = Alignment.Center,
                        ) {
                            // index is zero-based, so the first step shows 1.
                            Text(
                                text = "${index + 1}",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            text = step,
                            color = fxText,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
        // HomeStateStack passes a non-null pack only for TURN_ON_AUTOPILOT. No goal overrides are
        // passed, so the pack's own goal fields decide the reward panel.
        pack?.let { RiskRewardPair(it, packCurrency) }
        // stepsDone turns the card into the finished-step count that StepBar expects.
        StepBar(HomeStates.stepsDone(card))
        // buttonModifier carries connectModifier only for CONNECT_MT5; ReconnectingCard calls the
        // same WebButton with false instead of true.
        WebButton(copy.button, true, onAction, buttonModifier)
        // This risk notice appears on every onboarding card.
        Text(
            text = "Trading can lose money. Results are not guaranteed.",
            color = fxFaint,
            fontSize = 12.sp,
        )
    }
}

/**
 * Reconnection card: a pulsing broker-link badge, the reconnecting title (with last-seen time
 * when known), an explanatory body and a button that starts the connect flow.
 */
@Composable
@Suppress("FunctionName")
private fun ReconnectingCard(
    brokerName: String,
    direct: Boolean,
    lastSeen: String?,
    onConnect: () -> Unit,
) {
    val reduced = rememberReducedMotion()
    // pulse drives only the small status dot; the badge runs its own loop inside CardBadge.
    val pulse by rememberLoop(1800, reduced, 0.7f, true, "reconnect")

    Column(
        modifier = Modifier.fillMaxWidth().glass(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CardBadge(Icons.Outlined.CloudSync, fxGold)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The dot's alpha is 0.4 plus 0.6 times pulse; for example, pulse 0.5 gives
                    // 0.7.
                    Box(modifier = Modifier.size(7.dp).drawBehind { drawCircle(fxGold.copy(alpha = 0.4f + 0.6f * pulse)) })
                    Text(text = "BROKER LINK", color = fxGold, style = KavixType.eyebrow)
                }
                // reconnectingTitle is called with null rather than lastSeen; the last-seen time
                // gets its own line below.
                Text(
                    text = HomeStates.reconnectingTitle(null),
                    color = fxText,
                    fontSize = 16.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.snug,
                    lineHeight = 21.sp,
                )
                // The line is omitted only when lastSeen is null; an empty string still shows
                // "Last seen" followed by nothing.
                if (lastSeen != null) {
                    Text(
                        text = "Last seen $lastSeen · KAVIX keeps checking by itself",
                        color = fxGold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // A blank or whitespace-only broker name falls back to "your broker"; direct picks the
        // body text here and the button label below.
        Text(
            text = HomeStates.reconnectingBody(if (brokerName.isBlank()) "your broker" else brokerName, direct),
            color = fxMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        // Both labels call the same onConnect callback; only the wording depends on direct.
        WebButton(
            if (direct) "Open my MT5 account" else "Switch to Cloud connect (no PC needed)",
            false,
            onConnect,
        )
    }
}

/** Max loss per trade (red) beside the goal reward (green). When a positive goal is set,
 * the reward panel shows the weekly target, or else the daily one, marked as a goal and
 * not a guarantee; without a goal the reward panel is left out. The line from
 * [RiskReward.goalLine] is shown beneath the pair when there is one. */
@Composable
fun RiskRewardPair(
    pack: RiskPack,
    currency: String,
    goalDailyPct: String? = null,
    goalWeeklyPct: String? = null,
) {
    val shape = RoundedCornerShape(14.dp)
    // A non-null argument wins over the pack's value, and a null argument falls back to the pack,
    // for both the daily and weekly goals.
    val dailyGoal = goalDailyPct ?: pack.goalDailyPct
    val weeklyGoal = goalWeeklyPct ?: pack.goalWeeklyPct
    // goalLine is built from both resolved goals, whichever one the reward panel ends up showing.
    val goalLine = RiskReward.goalLine(dailyGoal, weeklyGoal)
    // The reward panel names whichever goal is set, preferring the weekly one.
    val rewardHeading: String
    val rewardValue: String
    when {
        // Weekly wins only when it parses to a positive number: with weekly "0" and daily "0.5",
        // the daily branch shows the pct of "0.5" "a day". Text that does not parse, such as
        // "abc", counts as unset. The !! cannot fail, because a null goal makes the test false.
        weeklyGoal?.toDoubleOrNull()?.let { it > 0.0 } == true -> {
            rewardHeading = "WEEKLY GOAL (GOAL, NOT GUARANTEED)"
            rewardValue = "${RiskReward.pct(weeklyGoal!!)} a week"
        }
        dailyGoal?.toDoubleOrNull()?.let { it > 0.0 } == true -> {
            rewardHeading = "DAILY GOAL (GOAL, NOT GUARANTEED)"
            rewardValue = "${RiskReward.pct(dailyGoal!!)} a day"
        }
        else -> { rewardHeading = ""; rewardValue = "" }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clipping the row to the shape rounds both tinted columns into the shared outline.
        Row(
            modifier = Modifier.fillMaxWidth().clip(shape)
                .border(1.dp, fxBorder, shape),
        ) {
            Column(
                Modifier.weight(1f).background(fxBear.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text("MAX LOSS / TRADE", color = fxMuted, style = KavixType.micro)
                // The loss column shows the pack's percent together with its cash amount in the
                // given currency; it is always shown.
                Text(
                    "${RiskReward.pct(pack.riskPerTradePct)} · ${cash(pack.riskPerTrade, currency)}",
                    color = fxBear, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    style = numbers,
                )
            }
            // An empty heading means no positive goal, so the divider and reward column are left
            // out and the loss column's weight fills the whole row.
            if (rewardHeading.isNotEmpty()) {
                // A 1 dp divider with a fixed 52 dp height.
                Box(Modifier.width(1.dp).height(52.dp).background(fxBorder))
                Column(
                    Modifier.weight(1f).background(fxBull.copy(alpha = 0.08f))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // maxLines 2 lets the long heading wrap inside its half-width column.
                    Text(
                        rewardHeading,
                        color = fxMuted,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp,
                        textAlign = TextAlign.End, lineHeight = 15.5.sp,
                        maxLines = 2,
                    )
                    Text(
                        rewardValue,
                        color = fxBull,
                        fontSize = 13.5.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp,
                        maxLines = 2,
                        style = numbers,
                    )
                }
            }
        }
        // Goal line in chip-ink beneath the pair; long text wraps without a line limit.
        if (goalLine != null) {
            Text(
                goalLine,
                color = fxChipInk,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/** Tabular figures for the money and percent values. */
private val numbers: TextStyle @Composable get() = KavixType.tabular

/**
 * Risk · Reward line for an open position.
 * Invisible when the position has no SL/TP set.
 */
@Composable
fun PositionRiskRewardLine(position: BrokerPositionPreview, currency: String?, modifier: Modifier = Modifier) {
    // Nothing is drawn when both the stop loss and the take profit are missing; with only one of
    // them set, the code goes on and RiskReward.of decides.
    if (position.stopLoss == null && position.takeProfit == null) return
    // A null from RiskReward.of also draws nothing.
    val rr = RiskReward.of(
        side = position.side,
        entry = position.openPrice,
        stopLoss = position.stopLoss,
        takeProfit = position.takeProfit,
        volume = position.volume,
        current = position.currentPrice,
        profit = position.profit,
        accountCurrency = currency,
    ) ?: return
    // The formatted line splits at its first " · ": "A · B · C" gives risk "A" and reward "B · C".
    // Without a separator, the reward row shows empty text.
    val parts = RiskReward.line(rr, currency).split(" · ", limit = 2)
    val riskPart = parts.getOrElse(0) { "" }
    val rewardPart = parts.getOrElse(1) { "" }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(fxBear),
            )
            Text(
                text = riskPart,
                color = if (rr.riskMoney?.let { it <= 0.0 } == true) fxBull else fxBear,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = numbers,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(fxBull),
            )
            // weight(1f, fill = false) lets a long reward shrink and ellipsize so the ratio text
            // after it keeps its room, without stretching a short reward.
            Text(
                text = rewardPart,
                modifier = Modifier.weight(1f, fill = false),
                color = fxBull,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = numbers,
            )
            // Optional R:R ratio, glued to the reward with a 2dp spacer.
            RiskReward.ratioText(rr.ratio)?.let { ratio ->
                Spacer(Modifier.width(2.dp))
                // The ratio is drawn only when ratioText returns non-null, muted and one size
                // smaller than the reward.
                Text(
                    text = "· R:R $ratio",
                    color = fxMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    style = numbers,
                )
            }
        }
    }
}

