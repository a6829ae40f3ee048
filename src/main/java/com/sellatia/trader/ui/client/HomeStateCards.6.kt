package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.RiskReward
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxMuted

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
    // A goal passed in replaces the pack's value; null falls back to the pack's.
    val dailyGoal = goalDailyPct ?: pack.goalDailyPct
    val weeklyGoal = goalWeeklyPct ?: pack.goalWeeklyPct
    // Built from the same resolved goals as the panel, so the line and the panel agree.
    val goalLine = RiskReward.goalLine(dailyGoal, weeklyGoal)
    // The reward panel names whichever goal is set, preferring the weekly one.
    val rewardHeading: String
    val rewardValue: String
    when {
        // A goal counts only if it parses as a number above zero; blank, non-numeric, zero or
        // negative text falls through. Weekly is tested first, so it wins when both are set.
        weeklyGoal?.toDoubleOrNull()?.let { it > 0.0 } == true -> {
            rewardHeading = "WEEKLY GOAL (GOAL, NOT GUARANTEED)"
            // This branch runs only after weeklyGoal parsed, so it is non-null here.
            rewardValue = "${RiskReward.pct(weeklyGoal!!)} a week"
        }
        dailyGoal?.toDoubleOrNull()?.let { it > 0.0 } == true -> {
            rewardHeading = "DAILY GOAL (GOAL, NOT GUARANTEED)"
            rewardValue = "${RiskReward.pct(dailyGoal!!)} a day"
        }
        else -> { rewardHeading = ""; rewardValue = "" }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clipping before the children draw keeps their tinted backgrounds inside the rounded
        // corners.
        Row(
            modifier = Modifier.fillMaxWidth().clip(shape)
                .border(1.dp, fxBorder, shape),
        ) {
            // Equal weights give each panel half the row when both are shown.
            Column(
                Modifier.weight(1f).background(fxBear.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text("MAX LOSS / TRADE", color = fxMuted, style = KavixType.micro)
                Text(
                    "${RiskReward.pct(pack.riskPerTradePct)} · ${cash(pack.riskPerTrade, currency)}",
                    color = fxBear, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    style = numbers,
                )
            }
            // An empty heading is the only signal that no goal is set; it drops both the divider
            // and the reward panel, so the loss column's weight then fills the whole row.
            if (rewardHeading.isNotEmpty()) {
                // The divider has a fixed 52dp height and does not follow the panels' height.
                Box(Modifier.width(1.dp).height(52.dp).background(fxBorder))
                Column(
                    Modifier.weight(1f).background(fxBull.copy(alpha = 0.08f))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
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
