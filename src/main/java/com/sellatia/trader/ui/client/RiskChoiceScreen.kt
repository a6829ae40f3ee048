/*
 * Renders a risk-and-reward picker for a trading client. It derives the plan cap, balance,
 * currency and saved values from ClientState, then has RiskRewards build the preset cards and one
 * custom card. The picked card is held as a key in saveable state and drives the hero, the stop
 * chips and the save button. Data arrives through onLoad, which is called once on entry, and
 * leaves through onSave with a selection built from the picked card and the lock-profit toggle.
 * Locked presets cannot be picked, and the custom inputs keep the week stop at or above the
 * per-trade risk.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.RiskChoiceState
import com.sellatia.trader.data.RiskChoices
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.RiskPacks
import com.sellatia.trader.data.RiskPlanRules
import com.sellatia.trader.data.RiskRewardCard
import com.sellatia.trader.data.RiskRewardPreview
import com.sellatia.trader.data.RiskRewardSelected
import com.sellatia.trader.data.RiskRewardSelection
import com.sellatia.trader.data.RiskRewards
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.kavix.rememberLoop
import com.sellatia.trader.ui.kavix.rememberReducedMotion

import kotlin.math.max
import androidx.compose.runtime.MutableState
import kotlin.math.min
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxIsDark
import androidx.compose.material.icons.rounded.Balance
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.border
import com.sellatia.trader.ui.fxGold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import kotlin.math.roundToLong
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import com.sellatia.trader.ui.fxSurfaceAlt
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.draw.shadow
import com.sellatia.trader.ui.fxAccentDeep
import com.sellatia.trader.ui.fxBrandInk

/**
 * Risk & reward choice: reads the plan state, builds the preset cards and the custom card,
 * and lays out the hero, presets, stops and the save area.
 */
@Composable
fun RiskChoiceScreen(
    state: ClientState,
    onLoad: () -> Unit,
    onSave: (RiskRewardSelection) -> Unit,
    onOpenStyles: () -> Unit,
    onOpenTerms: () -> Unit,
    onBack: () -> Unit,
) {
    // Routes the system back press to onBack while this screen is in composition, instead of the
    // default activity handling.
    BackHandler { onBack() }
    // Keyed on Unit, so onLoad runs once when the screen enters composition; the recompositions
    // its results cause do not trigger another load.
    LaunchedEffect(Unit) { onLoad() }

    val choice: RiskChoiceState? = state.riskChoice
    val preview: RiskRewardPreview? = choice?.preview
    val packs: RiskPacks? = state.riskPacks
    // The plan cap bounds the custom risk and is the figure quoted in every plan text; a null
    // subscription hands RiskPlanRules.cap a null limit.
    val cap: Double = RiskPlanRules.cap(state.subscription?.maxRiskPerTradePct)
    // The preview balance wins; otherwise the packs equity string is parsed, and a non-numeric
    // string gives null, which drops the "Priced on your" prefix below.
    val balance: Double? = preview?.balance ?: packs?.equity?.toDoubleOrNull()
    val currency: String? = preview?.currency ?: packs?.currency
    // The choice's package code takes precedence over the packs' selected code; with no match
    // currentPack is null and gives no day stop.
    val currentPack: RiskPack? = packs?.packs?.firstOrNull {
        it.code == (choice?.packageCode ?: packs.selected)
    }
    // The choice's current percent comes first; the preview's selected risk counts only when it is
    // flagged saved, so an unsaved suggestion never passes as saved.
    val savedPct: Double? = choice?.currentPct
        ?: preview?.selected?.takeIf { it.saved == true }?.riskPerTradePct
    val savedWeekly: Double? = choice?.maxWeeklyLossPct
    // The day stop falls back to the current pack's value, parsed from a string, so a malformed
    // value leaves it null.
    val dayStop: Double? = choice?.maxDailyLossPct ?: currentPack?.maxDailyLossPct?.toDoubleOrNull()

    val cards: List<RiskRewardCard> = RiskRewards.cards(preview, balance, cap, dayStop, null)
    // Either source of a saved setting is enough to treat the plan as already configured.
    val anythingSaved = savedPct != null || preview?.selected?.saved == true
    // With nothing saved, savedKey is null, so no card can count as current and the save button
    // stays available.
    val savedKey: String? =
        if (anythingSaved) RiskRewards.initialKey(preview, savedPct, savedWeekly, cards) else null
    // This is always computed, even with nothing saved, because it seeds the initial pick.
    val startKey: String = RiskRewards.initialKey(preview, savedPct, savedWeekly, cards)

    // Keyed on startKey: when freshly loaded data changes the initial key, the pick resets to it;
    // otherwise the user's pick survives recomposition and configuration changes.
    var pickedKey by rememberSaveable(startKey) { mutableStateOf(startKey) }
    val selected: RiskRewardSelected? = preview?.selected
    // Keyed on the selected, saved and cap values, so the custom values are reseeded when loaded
    // data changes them. Example: a selected 3.0 with a cap of 2.0 starts at 2.0, and with
    // nothing known it starts at the cap.
    var customRisk by rememberSaveable(selected?.riskPerTradePct, savedPct, cap) {
        mutableStateOf(minOf(selected?.riskPerTradePct ?: savedPct ?: cap, cap))
    }
    var customWeekly by rememberSaveable(selected?.maxWeeklyLossPct, savedWeekly) {
        // With no selected or saved value, the week stop starts at 5.0 and the goal at 10.0.
        mutableStateOf(selected?.maxWeeklyLossPct ?: savedWeekly ?: 5.0)
    }
    var customGoal by rememberSaveable(selected?.objectiveWeeklyPct) {
        mutableStateOf(selected?.objectiveWeeklyPct ?: 10.0)
    }
    val savedProtect = selected?.protectAfterObjective ?: false
    // Keyed on the saved flag, so a newly saved value resets the toggle, while local flips survive
    // recomposition.
    val protectState = rememberSaveable(savedProtect) { mutableStateOf(savedProtect) }
    var protect by protectState

    // The card gets max(weekly, risk), so even a stale smaller weekly value never yields a week
    // stop below the per-trade risk.
    val custom: RiskRewardCard = RiskRewards.customCard(
        balance,
        cap,
        customRisk,
        max(customWeekly, customRisk),
        customGoal,
        dayStop,
        null,
    )
    // An unknown or locked key falls back to the balanced preset.
    val picked: RiskRewardCard = if (pickedKey != RiskRewards.CUSTOM) {
        // Only an allowed card matches, so a locked or unknown key gives BALANCED; first requires
        // cards to contain a BALANCED entry.
        cards.firstOrNull { it.key == pickedKey && it.allowed }
            ?: cards.first { it.key == RiskRewards.BALANCED }
    } else {
        // The custom card is rebuilt on every recomposition from the current custom values, so
        // edits show at once.
        custom
    }
    // The custom card never counts as current, and flipping the lock-profit toggle away from its
    // saved value also makes the setting not current, which re-enables saving.
    val isCurrent = savedKey != null &&
        savedKey == picked.key &&
        picked.key != RiskRewards.CUSTOM &&
        protect == savedProtect
    // Either the choice's own busy flag or the global busy flag blocks saving.
    val busy = choice?.busy == true || state.busy

    val reduced = rememberReducedMotion()
    // One 5200 ms loop drives the sheen on the hero, every card and the save button, so they move
    // in step; reduced motion is passed through.
    val sheenClock: State<Float> = rememberLoop(5200, reduced, 1f, false, "risk-sheen")

    Column(modifier = webGround(Modifier.fillMaxSize())) {
        WebBackRow("Risk & reward", onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 6.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The status line compares the picked key with the saved key to describe the picked
            // card against what is stored.
            RiskHero(picked, RiskRewards.statusLine(picked, savedKey, anythingSaved), cap, currency, sheenClock)

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = "How much can one trade lose?", style = KavixType.h2)
                Text(
                    text = buildAnnotatedString {
                        // Without a balance, only the plan limit is stated; the balance is turned
                        // into text with Double.toString before formatting.
                        append(
                            if (balance != null) {
                                "Priced on your " + cash(balance.toString(), currency) +
                                    " balance \u00b7 plan allows up to "
                            } else {
                                "Plan allows up to "
                            },
                        )
                        withStyle(SpanStyle(color = fxText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)) {
                            append(RiskChoices.pctText(cap))
                        }
                        append(" per trade")
                    },
                    color = fxMuted,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }

            // Presets render in the order RiskRewards returns them; tapping a locked card does
            // nothing.
            cards.forEach { card ->
                PresetCard(
                    card,
                    picked.key == card.key,
                    currency,
                    cap,
                    sheenClock,
                    {
                        if (card.allowed) {
                            pickedKey = card.key
                        }
                    },
                )
            }

            // The callbacks select the custom card, set the risk (raising the week stop to match,
            // e.g. a risk of 3 with a week stop of 2 makes the stop 3), set the week stop (clamped
            // up to the risk) and set the goal.
            CustomCard(
                custom,
                pickedKey == RiskRewards.CUSTOM,
                currency,
                cap,
                sheenClock,
                { pickedKey = RiskRewards.CUSTOM },
                { risk: Double ->
                    customRisk = risk
                    // The week stop never sits below the per-trade risk.
                    if (customWeekly < risk) {
                        customWeekly = risk
                    }
                },
                { weekly: Double -> customWeekly = max(weekly, customRisk) },
                { goal: Double -> customGoal = goal },
            )

            // The plan-limit note appears when any preset is locked or when the choice reports the
            // plan limit was hit.
            if (cards.any { !it.allowed } || choice?.planLimitHit == true) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = fxMuted,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Your plan allows up to " + RiskChoices.pctText(cap) +
                            " per trade. A bigger plan unlocks the rest.",
                        color = fxMuted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Loss amounts are negated before formatting so they read as losses; with no
                // amount, such as when there is no balance, the chip shows the percent instead.
                StopChip(
                    "Day stop",
                    picked.dayStopAmount?.let { cash((-it).toString(), currency) }
                        ?: RiskChoices.pctText(picked.dayStopPct),
                    RiskChoices.pctText(picked.dayStopPct) + " \u00b7 then no new trades today",
                    fxBear,
                    false,
                    Modifier.weight(1f),
                )
                StopChip(
                    "Week stop",
                    picked.weeklyLossAmount?.let { cash((-it).toString(), currency) }
                        ?: RiskChoices.pctText(picked.maxWeeklyLossPct),
                    RiskChoices.pctText(picked.maxWeeklyLossPct) + " \u00b7 then no new trades this week",
                    fxBear,
                    false,
                    Modifier.weight(1f),
                )
                // The goal amount is not negated and is passed to cash with an extra true flag,
                // and the chip is tinted as a gain.
                StopChip(
                    "Weekly goal",
                    picked.weeklyGoalAmount?.let { cash(it.toString(), currency, true) }
                        ?: RiskChoices.pctText(picked.objectiveWeeklyPct),
                    RiskChoices.pctText(picked.objectiveWeeklyPct) + " \u00b7 goal, not guaranteed",
                    fxBull,
                    true,
                    Modifier.weight(1f),
                )
            }

            // Toggling here changes protect, which feeds both isCurrent and the saved selection.
            LockProfitRow(protect) { protect = it }

            // The label gives busy priority over current. Saving needs an idle state, a setting
            // that differs from the saved one, an allowed card and a loaded choice.
            SaveButton(
                if (busy) "Saving\u2026" else if (isCurrent) "Your current setting" else "Use this setting",
                !busy && !isCurrent && picked.allowed && choice != null,
                sheenClock,
            ) {
                // The selection combines the picked card with the current lock-profit toggle.
                saveRiskSelection(onSave, picked, protectState)
            }

            // Any error from the choice is shown beneath the save button.
            choice?.error?.let {
                Text(text = it, color = fxBear, fontSize = 13.sp, lineHeight = 17.sp)
            }

            // The confirmation shows only while the picked setting still equals the saved one;
            // picking another card hides it.
            if (choice?.saved == true && isCurrent) {
                Text(
                    text = "Saved. Every new trade follows this setting.",
                    color = fxBull,
                    fontSize = 13.sp,
                )
            }

            // Only shown when there is nothing at all to pick from.
            state.riskPacksUnavailable?.takeIf { packs == null && preview == null }?.let {
                Text(text = it, color = fxBear, fontSize = 13.sp)
            }

            Row {
                // This notice is always shown and repeats the cap next to how the stops and the
                // goal behave.
                Icon(
                    imageVector = Icons.Outlined.VerifiedUser,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).padding(top = 2.dp),
                    tint = fxAccent,
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Your plan allows up to " + RiskChoices.pctText(cap) +
                        " per trade. The day and week stops stay on: new trades stop when one is reached. The weekly goal is a goal, not guaranteed \u2014 it never changes how much a trade risks.",
                    color = fxMuted,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }

            // The whole row is the tap target; the padding sits inside clickable, so it enlarges
            // the touch area.
            Text(
                text = "Trading styles (advanced)",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenStyles() }
                    .padding(vertical = 4.dp),
                color = fxAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            // The entire disclaimer is one tap target that opens the terms.
            Text(
                text = "Trading involves risk. A limit reduces it; it cannot remove it. Read the full risk disclosure.",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenTerms() },
                color = fxMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }
    }
}

/*
 * Wraps reads and writes of Compose MutableState values for a risk-reward picker, builds the
 * starting risk state under a cap, and turns a picked card into a RiskRewardSelection handed to a
 * save callback. For example, with cap 2.0, no selected card and a saved 3.0, the starting risk is
 * 2.0.
 */
// Small state accessors for the picked key, the custom risk, weekly and goal values and the
// protect flag, plus the helper that builds the initial risk value and the save action.

private fun readPickedKey(pickedKey: MutableState<String>) = pickedKey.value

/**
 * Assigning a Compose MutableState's value makes composables that read it recompose.
 */
private fun setPickedKey(pickedKey: MutableState<String>, value: String) {pickedKey.value = value}

// Initial risk: the selected card's value, else the saved one, else 1.0, never above the cap.
private fun createRiskState(cap: Double, sel: RiskRewardSelected?, savedPct: Double?) = mutableStateOf(
    min(cap, sel?.riskPerTradePct ?: savedPct ?: 1.0)
)

private fun readCustomRisk(customRisk: MutableState<Double>) = customRisk.value

/**
 * No cap is applied here; only createRiskState clamps the risk value.
 */
private fun setCustomRisk(customRisk: MutableState<Double>, value: Double) {customRisk.value = value}

private fun readCustomWeekly(customWeekly: MutableState<Double>) = customWeekly.value

private fun setCustomWeekly(customWeekly: MutableState<Double>, value: Double) {customWeekly.value = value}

private fun readCustomGoal(customGoal: MutableState<Double>) = customGoal.value

private fun setCustomGoal(customGoal: MutableState<Double>, value: Double) {customGoal.value = value}

private fun readProtect(protect: MutableState<Boolean>) = protect.value

private fun setProtect(protect: MutableState<Boolean>, value: Boolean) {protect.value = value}

/**
 * Risk, weekly loss and objective come from the picked card, not the custom states; only the
 * protect flag is read from state.
 */
private fun saveRiskSelection(onSave: (RiskRewardSelection) -> Unit, picked: RiskRewardCard, protect: MutableState<Boolean>) {
    // The protect flag is read when this runs, so its latest value is saved.
    onSave(
        RiskRewardSelection(
            picked.key,
            picked.riskPerTradePct,
            picked.maxWeeklyLossPct,
            picked.objectiveWeeklyPct,
            readProtect(protect)
        )
    )
}

/*
 * Renders a private card summarizing one picked risk/reward option. It shows a large per-trade
 * risk percentage, a caller-supplied status line, the maximum loss as a negative currency amount
 * and the plan's cap. All values come in as parameters, and the sheen state is only handed to the
 * kavixSheen modifier, so the card holds no state of its own.
 */
// The RiskHero card: the headline risk percentage, the maximum loss per trade,
// and the plan limit note.
@Composable
private fun RiskHero(picked: RiskRewardCard, status: String, cap: Double, currency: String?, sheen: State<Float>) {
    // One shape value is shared by the glass modifier and the gradient background so the tint
    // follows the same rounded corners.
    val shape = RoundedCornerShape(20.dp)
    // Padding comes last in the chain, so the glass, gradient and sheen cover the whole card while
    // the content sits 18dp inside; the gradient alpha is 0.10 in dark theme and 0.06 otherwise.
    Column(
        Modifier.fillMaxWidth()
            .kavixGlass(shape, elevated = true, tinted = true, 1.dp)
            .background(
                Brush.verticalGradient(
                    listOf(fxAccent.copy(alpha = if (fxIsDark) 0.10f else 0.06f), Color.Transparent)
                ), shape,
            )
            .kavixSheen(sheen)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Headline risk per trade.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                RiskRewards.headerPct(picked.riskPerTradePct),
                color = fxAccent, fontSize = 48.sp, lineHeight = 52.sp, style = KavixType.display,
            )
            Spacer(Modifier.width(8.dp))
            // The row aligns its children on their bottoms, so the 8dp bottom padding lifts this
            // 15sp label toward the baseline of the 48sp figure beside it.
            Text(
                "per trade", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = fxText,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        Text(status, fontSize = 14.sp, color = fxMuted, lineHeight = 20.sp)

        Box(Modifier.fillMaxWidth().height(1.dp).background(fxBorder))

        // The max loss per trade, shown as a negative amount, or a dash when unknown.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label column all remaining width, which pushes the amount to
            // the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("MAX LOSS PER TRADE", style = KavixType.micro, color = fxMuted)
                Text("(your stop · 1R)", fontSize = 13.sp, color = fxMuted)
            }
            // The amount is negated before formatting, so a risk amount of 50 is shown as -50 in
            // the given currency.
            Text(
                picked.riskAmount?.let { cash((-it).toString(), currency) } ?: "—",
                fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = fxBear,
                letterSpacing = KavixType.tight, style = KavixType.tabular,
            )
        }

        // The plan limit note.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null content description makes the icon decorative, so screen readers rely on
            // the text next to it.
            Icon(Icons.Outlined.VerifiedUser, null, Modifier.size(15.dp), tint = fxAccent)
            Spacer(Modifier.width(6.dp))
            // The cap is the caller's limit, not the picked card's percentage, so the two can
            // differ.
            Text(
                "Your plan allows up to ${RiskChoices.pctText(cap)} per trade",
                fontSize = 13.sp, color = fxMuted,
            )
        }
    }
}

/*
 * Draws the frame for a selectable choice card and maps choice keys to icons. CardShell wraps
 * caller content in a glass-styled column and adds a sheen only while selected. It can also place
 * a gradient ribbon above the content.
 */
/**
 * Matches exact upper-case keys; any other key, including an empty string, falls back to the
 * balance icon.
 */
private fun iconFor(key: String): ImageVector = when (key) {
    RiskRewards.SAFE -> Icons.Rounded.Shield
    RiskRewards.CUSTOM -> Icons.Rounded.Tune
    RiskRewards.GROWTH -> Icons.Rounded.RocketLaunch
    else -> Icons.Rounded.Balance
}

/** Card frame: glass background, sheen on the selected card, and an optional gradient ribbon
 *  above the padded content column. */
@Composable
private fun CardShell(selected: Boolean, ribbon: String?, sheen: State<Float>, enabled: Boolean, onPick: () -> Unit, content: @Composable () -> Unit) {
    // The click handler is attached last, so the whole card, ribbon included, is tappable. When
    // enabled is false, taps are ignored, but the selected styling still shows.
    Column(
        modifier = Modifier.fillMaxWidth().kavixGlass(RoundedCornerShape(18.dp), selected, selected)
            .then(if (selected) Modifier.kavixSheen(sheen) else Modifier)
            .clickable(enabled = enabled, onClick = onPick),
        verticalArrangement = Arrangement.Top,
    ) {
        // A null ribbon skips the box entirely, so the content column sits at the card's top edge.
        if (ribbon != null) {
            // The 16dp start offset matches the content's horizontal padding, so the ribbon lines
            // up with the text below. With only bottom corners rounded, it hangs from the top
            // edge.
            Box(
                modifier = Modifier.padding(start = 16.dp)
                    .clip(RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                    .background(Brush.horizontalGradient(listOf(Brand.Light, Brand.Green)))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            ) { Text(ribbon, style = KavixType.pill, color = Brand.Ink) }
        }
        // Children passed in content are stacked with a 12dp gap between each one.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content()
        }
    }
}

/*
 * Builds the header row of a selectable card. The `selected` and `allowed` flags together choose
 * the badge gradient, border, icon and text colours. When `allowed` is false, the normal icon is
 * swapped for a lock and the title is dimmed.
 */
// A card header composable that draws a status badge with an icon beside a title and subtitle,
// followed by a trailing slot.
@Composable
private fun CardHead(
    key: String,
    title: String,
    subtitle: String,
    selected: Boolean,
    allowed: Boolean,
    trailing: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When selected, the fill is the Brand.Light to Brand.Green gradient whatever `allowed`
        // is. Otherwise it fades from alpha 0.14 to 0.06 of fxAccent (allowed) or fxMuted (not
        // allowed). The border alpha drops to 0 when selected, so no outline shows over the solid
        // gradient.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(
                    Brush.linearGradient(
                        if (selected) listOf(Brand.Light, Brand.Green)
                        else listOf(if (allowed) fxAccent.copy(alpha = 0.14f) else fxMuted.copy(alpha = 0.14f), if (allowed) fxAccent.copy(alpha = 0.06f) else fxMuted.copy(alpha = 0.06f))
                    )
                )
                .border(1.dp, if (allowed) fxAccent.copy(alpha = if (selected) 0f else 0.35f) else fxMuted.copy(alpha = if (selected) 0f else 0.35f), RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A selected but disallowed card shows the lock tinted Brand.Ink. The null
            // contentDescription leaves the icon unnamed for accessibility services.
            Icon(
                imageVector = if (allowed) iconFor(key) else Icons.Rounded.Lock,
                contentDescription = null,
                tint = if (selected) Brand.Ink else if (allowed) fxAccent else fxMuted,
                modifier = Modifier.size(24.dp)
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all remaining width, which pushes `trailing` to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            // The explicit size and weight take precedence over the matching values in
            // KavixType.H3.
            Text(title, color = if (allowed) fxText else fxMuted, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, style = KavixType.h3)
            Text(subtitle, color = fxMuted, fontSize = 14.sp, lineHeight = 19.sp)
        }
        // The slot keeps its own size, vertically centred by the row.
        trailing()
    }
}

/*
 * Renders one risk preset as a selectable card. PresetCard places a header and a money row inside
 * CardShell, passing through the selection, the shared sheen state and the pick callback. The
 * card's allowed flag decides whether it is enabled, what its subtitle and trailing text say, and
 * whether its colours are bright or muted. MoneyRow shows three equal-width cells, and each one
 * falls back to a percentage text or a dash when its amount is null.
 */
/**
 * The cap is only shown when the card is locked. For example, a locked card with cap 1.0 gets a
 * subtitle built from RiskChoices.pctText(1.0) instead of card.subtitle.
 */
@Composable
private fun PresetCard(
    card: RiskRewardCard,
    selected: Boolean,
    currency: String?,
    cap: Double,
    sheen: State<Float>,
    onPick: () -> Unit,
) {
    // Only recommended cards get a ribbon; the rest pass null. A locked card is handed to
    // CardShell as not enabled.
    CardShell(
        selected = selected,
        ribbon = if (card.recommended) "BEST CHOICE \u00B7 KAVIX DEFAULT" else null,
        sheen = sheen,
        enabled = card.allowed,
        onPick = onPick,
    ) {
        CardHead(
            key = card.key,
            title = card.label,
            subtitle = if (card.allowed) card.subtitle else "Your plan allows up to ${RiskChoices.pctText(cap)}",
            selected = selected,
            allowed = card.allowed,
            trailing = {
                if (card.allowed)
                    Text(
                        RiskChoices.pctText(card.riskPerTradePct),
                        color = fxGold,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        style = KavixType.tabular,
                    )
                else
                    Text(
                        "LOCKED",
                        color = fxMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.4.sp,
                    )
            },
        )

        // A one-dp divider separates the header from the money figures.
        Box(Modifier.fillMaxWidth().height(1.dp).background(fxBorder))
        MoneyRow(card, currency, allowed = card.allowed)
    }
}

/** The trader's money story: risk · week stop · goal, in their currency. */
@Composable
private fun MoneyRow(card: RiskRewardCard, currency: String?, allowed: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The amount is negated before it becomes a string, so a risk of 50.0 reaches cash as
        // "-50.0". Unlike the other two cells, a null amount has no percentage fallback here and
        // shows a dash.
        MoneyCell(
            label = "One trade can lose",
            value = card.riskAmount?.let { cash((-it).toString(), currency) } ?: "—",
            tone = if (allowed) fxBear else fxMuted,
            modifier = Modifier.weight(1f),
        )
        // Uses the same negation as the first cell. Without a weekly loss amount, it shows
        // maxWeeklyLossPct through pctText.
        MoneyCell(
            label = "Week stop",
            value = card.weeklyLossAmount?.let { cash((-it).toString(), currency) }
                ?: RiskChoices.pctText(card.maxWeeklyLossPct),
            tone = if (allowed) fxBear else fxMuted,
            modifier = Modifier.weight(1f),
        )
        // The goal is passed unnegated with true as a third argument. Its fallback is
        // objectiveWeeklyPct.
        MoneyCell(
            label = "Weekly goal",
            value = card.weeklyGoalAmount?.let { cash(it.toString(), currency, true) }
                ?: RiskChoices.pctText(card.objectiveWeeklyPct),
            tone = if (allowed) fxBull else fxMuted,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The caller's weight(1f) modifier gives each cell an equal share of the row.
 */
@Composable
private fun MoneyCell(label: String, value: String, tone: Color, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = fxMuted, fontSize = 13.sp, lineHeight = 17.sp)
        // With maxLines = 1, a long amount is clipped instead of wrapping onto a second line.
        Text(
            value,
            color = tone,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            style = KavixType.tabular,
        )
    }
}

/*
 * Draws the custom risk card, whose header always shows and whose three percentage sliders and
 * money row appear only once the card is selected. The card holds no state of its own: each slider
 * reports a value snapped to its step, rounded to one decimal and kept in range, and reports it
 * through its own callback. The new value only appears on screen when the caller passes back an
 * updated card.
 */
/**
 * Stateless card: the sliders move only if the caller rebuilds the card from onRisk, onWeekly and
 * onGoal. The onPick callback is handed to CardShell, and the CardHead trailing glyph switches
 * between pencil and lock on selection.
 */
@Composable
private fun CustomCard(
    card: RiskRewardCard,
    selected: Boolean,
    currency: String?,
    cap: Double,
    sheen: State<Float>,
    onPick: () -> Unit,
    onRisk: (Double) -> Unit,
    onWeekly: (Double) -> Unit,
    onGoal: (Double) -> Unit,
) {
    CardShell(selected, null, sheen, true, onPick) {
        CardHead(
            key = RiskRewards.CUSTOM,
            title = card.label,
            subtitle = card.subtitle,
            selected = selected,
            allowed = true,
            trailing = {
                Text(
                    text = if (selected) "✏️" else "🔒",
                    fontSize = if (selected) 18.sp else 16.sp,
                    fontWeight = FontWeight.Black,
                )
            },
        )

        // When not selected, only the header is drawn, so the editing controls stay out of view
        // until the card is picked.
        if (selected) {
            // Only the risk range depends on cap through customRiskRange. The week stop and goal
            // ranges are fixed constants, stepped by 0.5 and 1.0.
            CustomSlider("Risk per trade", card.riskPerTradePct, RiskRewards.customRiskRange(cap), 0.1) { onRisk(it) }
            CustomSlider("Week stop", card.maxWeeklyLossPct, RiskRewards.CUSTOM_WEEKLY_LOSS_RANGE, 0.5) { onWeekly(it) }
            CustomSlider("Weekly goal", card.objectiveWeeklyPct, RiskRewards.CUSTOM_GOAL_RANGE, 1.0) { onGoal(it) }
            Box(Modifier.fillMaxWidth().height(1.dp).background(fxBorder))
            MoneyRow(card, currency, true)
        }
    }
}

/**
 * One labelled slider row. The label and the value text from pctText sit above the track, and the
 * value text takes the tabular style.
 */
@Composable
private fun CustomSlider(
    label: String,
    value: Double,
    range: ClosedFloatingPointRange<Float>,
    step: Double,
    onChange: (Double) -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = fxMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(
                RiskChoices.pctText(value),
                color = fxText,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                style = KavixType.tabular,
            )
        }
        // The shown value is clamped so an out-of-range stored value still draws at a track end,
        // but it is not written back until dragged. With step 0.5, a drag to 2.3 gives 2.3 / 0.5 =
        // 4.6, which rounds to 5, and 5 × 0.5 reports 2.5.
        Slider(
            value = value.toFloat().coerceIn(range.start, range.endInclusive),
            onValueChange = { snapped ->
                // Snap to the step, round to one decimal and keep the result inside the range.
                val stepped = (snapped / step).roundToLong() * step
                onChange(RiskRewards.round1(stepped).coerceIn(range.start.toDouble(), range.endInclusive.toDouble()))
            },
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = fxAccent,
                activeTrackColor = fxAccent,
                inactiveTrackColor = fxBorder,
            ),
        )
    }
}

/*
 * Draws one compact card for a stop level: a rounded glass column holding a header row, a bold
 * value in the caller's colour, and a muted sub-line. The goal flag switches on three linked cues
 * together: an accent border, a target icon and an accent header colour. The caller's modifier
 * sets the card's size and placement.
 */
// A stop-level chip with a glass backdrop, an optional accent border and icon, and a label, value and sub-line.
@Composable
private fun StopChip(label: String, value: String, sub: String, tone: Color, goal: Boolean, modifier: Modifier) {
    val shape = RoundedCornerShape(14.dp)   // corners
    // The glass and border come before the padding in the chain, so they cover the whole card
    // while the padding only insets the content.
    Column(
        modifier = modifier
            .kavixGlass(shape, false)
            .then(
                if (goal) Modifier.border(1.dp, fxAccent.copy(alpha = 0.45f), shape)   // border
                else Modifier
            )
            .padding(horizontal = 10.dp, vertical = 10.dp),   // padding
        verticalArrangement = Arrangement.spacedBy(3.dp),   // gap between children
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) { // arranges children in a row (left to right)
            // The icon and its 4.dp gap appear only on the goal card, beside the accent-coloured
            // label.
            if (goal) { // goal level
                Icon(Icons.Outlined.TrackChanges, null, Modifier.size(13.dp), tint = fxAccent)
                Spacer(Modifier.width(4.dp))
            }
            // The label is uppercased and kept to one line, so the header height stays the same.
            Text(label.uppercase(), color = if (goal) fxAccent else fxMuted, maxLines = 1, style = KavixType.micro)
        }
        Text(value, color = tone, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, style = KavixType.tabular)
        // With no maxLines, a long sub-line wraps onto more lines, and the card grows taller.
        Text(sub, color = fxMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/*
 * Draws one settings row for the weekly profit lock. It keeps no state of its own: it only reports
 * the requested value through onChange, so the caller must pass the new value back as on before
 * the switch and the text change.
 */
// Profit lock toggle: a switch plus a title and an explanation of the current state.
// Tapping anywhere on the row flips the setting as well.
@Composable
private fun LockProfitRow(on: Boolean, onChange: (Boolean) -> Unit) {
    // The 16 dp shape is handed to kavixGlass, which comes before clickable and padding in the
    // modifier chain.
    val shape = RoundedCornerShape(16.dp)
    // Because clickable comes before padding, the 14 dp inset lies inside the tap target. The row
    // click sends !on, so false becomes true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .kavixGlass(shape, false)
            .clickable { onChange(!on) }
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The switch forwards its own new value through the same onChange, so both tap paths
        // produce the same toggle.
        Switch(
            checked = on,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = fxAccent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = fxSurfaceAlt,
                uncheckedBorderColor = fxBorder,
            ),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width left after the switch and the 12 dp spacer, so
        // long text wraps instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                "Lock profit after the weekly goal",
                color = fxText,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // The text is picked from on at each recomposition. The 20 sp line height keeps the
            // wrapped lines evenly spaced.
            Text(
                if (on) "On: once the weekly goal is reached, KAVIX opens no new trades until next week."
                else "Off (KAVIX default): the goal is a marker only \u2014 KAVIX keeps trading within your limits.",
                color = fxMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/*
 * Draws a full-width save button whose look and clickability follow the live flag: when live it
 * gets an accent glow, gradient fill, fading white border, the sheen from the given State and a
 * click handler; otherwise it is a flat muted box that ignores taps.
 */
// Full-width save button: glowing, sheened and clickable only while live.
@Composable
private fun SaveButton(label: String, live: Boolean, sheen: State<Float>, onClick: () -> Unit) {
    // One shape feeds shadow, clip and border, so the glow, fill and outline share the same
    // corners.
    val shape = RoundedCornerShape(14.dp)
    // Both branches build on this base, so width and the 54 dp minimum height stay fixed when live
    // toggles.
    val base = Modifier.fillMaxWidth().heightIn(min = 54.dp)
    val modifier = if (live) {
        // Shadow comes before clip, with clip false, so the glow spreads outside the rounded edge.
        base.shadow(14.dp, shape, clip = false, ambientColor = fxAccent, spotColor = fxAccent)
            .clip(shape)
            .background(
                Brush.linearGradient(listOf(Color(0xFF34D873), fxAccent, fxAccentDeep)),
            )
            .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.45f), Color.White.copy(alpha = 0.05f))), shape)
            .kavixSheen(sheen)
            .clickable(onClick = onClick)
    } else {
        // There is no clickable here, so taps do nothing while not live.
        base.clip(shape).background(fxSurfaceAlt).border(1.dp, fxBorder, shape)
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Text colour follows the same flag: brand ink on the accent fill, muted on the dim
        // surface.
        Text(label, color = if (live) fxBrandInk else fxMuted, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}
