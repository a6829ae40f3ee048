/*
 * Lists the risk summary as rule-divided rows: a clickable risk level that calls onOpenRisk,
 * per-trade loss, an optional goal, then the daily and weekly loss limits. Pack-based rows show
 * "—" when no pack is given. Percents go through pctText and money through cash in the pack
 * currency.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBull

/** Risk-level summary rows. */
@Composable
internal fun ColumnScope.CleanAutopilotRiskRows(
    packName: String?,
    onOpenRisk: () -> Unit,
    pack: RiskPack?,
    agent: AutopilotAgent?,
    packCurrency: String?,
    weeklyPct: String?,
) {
    InsetRow(
        label = "Risk level",
        value = packName ?: "Choose",
        showChevron = true,
        valueColor = fxAccent,
        onClick = onOpenRisk,
    )
    Rule()
    InsetRow(
        label = "Max loss per trade",
        value = pack?.let { "${pctText(it.riskPerTradePct)} · ${cash(it.riskPerTrade, packCurrency)}" } ?: "—",
    )
    Rule()
    // The agent's own goal wins; the pack's goal is the fallback.
    // Missing or non-positive goals are not shown.
    val daily = (agent?.objectiveDailyPct ?: pack?.goalDailyPct)?.takeIf { (it.toDoubleOrNull() ?: 0.0) > 0.0 }
    // The fallback is chosen before the filter, so a non-positive agent goal hides the row even
    // when the pack has a goal. For example, agent "0" with pack "1" shows nothing. Unparsable
    // text counts as 0.
    val weekly = (agent?.objectiveWeeklyPct ?: pack?.goalWeeklyPct)?.takeIf { (it.toDoubleOrNull() ?: 0.0) > 0.0 }
    // The goal row and its trailing rule appear only if at least one goal survives; two goals are
    // joined with " · ".
    if (daily != null || weekly != null) {
        InsetRow(
            label = "Your goal",
            value = listOfNotNull(
                daily?.let { "${pctText(it)} a day" },
                weekly?.let { "${pctText(it)} a week" },
            ).joinToString(" · "),
            subtext = "goal, not guaranteed",
            valueColor = fxBull,
        )
        Rule()
    }
    InsetRow(
        label = "Daily loss limit",
        value = pack?.let { "${pctText(it.maxDailyLossPct)} · ${cash(it.maxDailyLoss, packCurrency)}" } ?: "—",
    )
    Rule()
    InsetRow(
        label = "Weekly loss limit",
        value = pack?.let { p ->
            // Percent and dollar figures, each only when known.
            val dollars = cash(p.maxWeeklyLoss, packCurrency).takeIf { it != "—" }
            // The percent comes from the weeklyPct argument, not the pack. When neither part is
            // known, the blank join falls back to "—".
            listOfNotNull(weeklyPct?.let { pctText(it) }, dollars).joinToString(" · ")
                .ifBlank { "—" }
        } ?: "—",
    )
}
