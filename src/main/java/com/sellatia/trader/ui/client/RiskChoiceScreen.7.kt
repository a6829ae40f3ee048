/*
 * Draws the custom risk card, whose header always shows and whose three percentage sliders and
 * money row appear only once the card is selected. The card holds no state of its own: each slider
 * reports a value snapped to its step, rounded to one decimal and kept in range, and reports it
 * through its own callback. The new value only appears on screen when the caller passes back an
 * updated card.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.RiskChoices
import com.sellatia.trader.data.RiskRewardCard
import com.sellatia.trader.data.RiskRewards
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import kotlin.math.roundToLong
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Stateless card: the sliders move only if the caller rebuilds the card from onRisk, onWeekly and
 * onGoal. The onPick callback is handed to CardShell, and the CardHead trailing glyph switches
 * between pencil and lock on selection.
 */
@Composable
private fun CustomCard(
    card: RiskRewardCard,
    selected: Boolean,
    currency: String,
    cap: Double,
    sheen: State<Float>,
    onPick: () -> Unit,
    onRisk: (Double) -> Unit,
    onWeekly: (Double) -> Unit,
    onGoal: (Double) -> Unit,
) {
    CardShell(selected, null, sheen, true, onPick) {
        CardHead(
            key = "CUSTOM",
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
