/*
 * Draws a row of three equal-width stats for an autopilot agent and its risk pack, with an
 * optional goal line below. The stats are max loss per trade, one goal or risk level, and last
 * scan. Each value prefers the agent's objective and falls back to the pack's goal. Missing inputs
 * show a dash. As a ColumnScope extension it must be called inside a Column, where the row and the
 * goal line stack vertically.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.RiskReward
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

@Composable
internal fun ColumnScope.CleanAutopilotStats(
    agent: AutopilotAgent?,
    pack: RiskPack?,
    packName: String?,
    packCurrency: String?,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With a pack, shows its per-trade risk as a percentage and as cash in packCurrency, in
        // the bear tone; without one, it falls back to packName or a dash in the plain text tone.
        val maxLoss = when {
            pack != null ->
                "${pctText(pack.riskPerTradePct)} · ${cash(pack.riskPerTrade, packCurrency)}"
            else -> packName ?: "—"
        }
        CoreStat(
            label = "Max loss / trade",
            value = maxLoss,
            modifier = Modifier.weight(1f),
            tone = if (pack != null) fxBear else fxText,
        )

        // A goal only counts when it parses to a positive percentage.
        val weekly = (agent?.objectiveWeeklyPct ?: pack?.goalWeeklyPct)?.takeIf {
            (it.toDoubleOrNull() ?: 0.0) > 0.0
        }
        // The daily target uses the same fallback and filter, so "0" or "abc" becomes null while
        // "1.5" is kept.
        val daily = (agent?.objectiveDailyPct ?: pack?.goalDailyPct)?.takeIf {
            (it.toDoubleOrNull() ?: 0.0) > 0.0
        }
        when {
            // There is only one goal slot: weekly wins over daily, and if neither is positive the
            // slot shows the risk level name instead.
            weekly != null -> CoreStat(
                label = "Weekly goal · not guaranteed",
                value = pctText(weekly),
                modifier = Modifier.weight(1f),
                tone = fxBull,
            )
            daily != null -> CoreStat(
                label = "Daily goal · not guaranteed",
                value = pctText(daily),
                modifier = Modifier.weight(1f),
                tone = fxBull,
            )
            else -> CoreStat(
                label = "Risk level",
                value = packName ?: "—",
                modifier = Modifier.weight(1f),
            )
        }
        // lastRunAt goes through clockTime only when it is non-null.
        CoreStat(
            label = "Last scan",
            value = agent?.lastRunAt?.let(::clockTime) ?: "—",
            modifier = Modifier.weight(1f),
        )
    }

    // The raw, unfiltered goal strings go to goalLine. A null result skips the whole Column, so
    // nothing is drawn below the row.
    RiskReward.goalLine(
        agent?.objectiveDailyPct ?: pack?.goalDailyPct,
        agent?.objectiveWeeklyPct ?: pack?.goalWeeklyPct,
    )?.let { goalLine ->
        Column(
            modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = goalLine,
                color = fxMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
