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
    val sel: RiskRewardSelected? = preview?.selected
    // Remembered without a key, so the custom values are seeded only once; data arriving later
    // does not overwrite them. Example: a selected 3.0 with a cap of 2.0 starts at 2.0, and with
    // nothing known it starts at the cap.
    var customRisk by rememberSaveable {
        mutableStateOf(minOf(sel?.riskPerTradePct ?: savedPct ?: cap, cap))
    }
    var customWeekly by rememberSaveable {
        // With no selected or saved value, the week stop starts at 5.0 and the goal at 10.0.
        mutableStateOf(sel?.maxWeeklyLossPct ?: savedWeekly ?: 5.0)
    }
    var customGoal by rememberSaveable {
        mutableStateOf(sel?.objectiveWeeklyPct ?: 10.0)
    }
    val savedProtect = sel?.protectAfterObjective ?: false
    // Keyed on the saved flag, so a newly saved value resets the toggle, while local flips survive
    // recomposition.
    var protect by rememberSaveable(savedProtect) { mutableStateOf(savedProtect) }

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
    val picked: RiskRewardCard = if (pickedKey != "CUSTOM") {
        // Only an allowed card matches, so a locked or unknown key gives BALANCED; first requires
        // cards to contain a BALANCED entry.
        cards.firstOrNull { it.key == pickedKey && it.allowed }
            ?: cards.first { it.key == "BALANCED" }
    } else {
        // The custom card is rebuilt on every recomposition from the current custom values, so
        // edits show at once.
        custom
    }
    // The custom card never counts as current, and flipping the lock-profit toggle away from its
    // saved value also makes the setting not current, which re-enables saving.
    val isCurrent = savedKey != null &&
        savedKey == picked.key &&
        picked.key != "CUSTOM" &&
        protect == savedProtect
    // Either the choice's own busy flag or the global busy flag blocks saving.
    val busy = choice?.busy == true || state.busy

    val reduced = rememberReducedMotion()
    // One 5200 ms loop drives the sheen on the hero, every card and the save button, so they move
    // in step; reduced motion is passed through.
    val sheenClock: State<Float> = rememberLoop(5200, reduced, 1f, false, "risk-sheen")

    Column(modifier = Modifier.fillMaxSize().webGround()) {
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
                pickedKey == "CUSTOM",
                currency,
                cap,
                sheenClock,
                { pickedKey = "CUSTOM" },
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
                onSave(RiskRewards.selection(picked, protect))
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
