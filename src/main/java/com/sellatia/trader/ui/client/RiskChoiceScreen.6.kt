/*
 * Renders one risk preset as a selectable card. PresetCard places a header and a money row inside
 * CardShell, passing through the selection, the shared sheen state and the pick callback. The
 * card's allowed flag decides whether it is enabled, what its subtitle and trailing text say, and
 * whether its colours are bright or muted. MoneyRow shows three equal-width cells, and each one
 * falls back to a percentage text or a dash when its amount is null.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.RiskChoices
import com.sellatia.trader.data.RiskRewardCard
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.KavixType

/**
 * The cap is only shown when the card is locked. For example, a locked card with cap 1.0 gets a
 * subtitle built from RiskChoices.pctText(1.0) instead of card.subtitle.
 */
@Composable
private fun PresetCard(
    card: RiskRewardCard,
    selected: Boolean,
    currency: String,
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
private fun MoneyRow(card: RiskRewardCard, currency: String, allowed: Boolean) {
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
