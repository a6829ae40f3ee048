/*
 * Renders the portfolio health section from a risk figure passed in and the trader UI state. A
 * gauge and a meter bar both show the risk figure, and the text rows read win rate, expectancy,
 * free margin and drawdown from the state. Below them, two tiles show the best and worst
 * instruments by realised profit, ranked by symbolPerformance. Risk and drawdown turn to the bear
 * colour once they pass fixed thresholds.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.ui.ConfidenceGauge
import com.sellatia.trader.ui.KeyValueRow
import com.sellatia.trader.ui.MeterBar
import com.sellatia.trader.ui.SectionTitle
import com.sellatia.trader.ui.StatTile
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

@Composable
internal fun PortfolioHealthContent(riskUsed: Double, state: com.sellatia.trader.TraderUiState) {
    Column {
        SectionTitle("Portfolio health")
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Risk is coloured bearish only when strictly above 70, so 70 itself still shows in
            // the accent colour.
            ConfidenceGauge(riskUsed, if (riskUsed > 70) fxBear else fxAccent, size = 76, label = "risk")
            Column(Modifier.weight(1f).padding(start = 18.dp)) {
                KeyValueRow("Win rate", Fmt.pct(state.stats.winRatePct, places = 1), fxBull)
                KeyValueRow("Average RR", Fmt.decimals(state.stats.expectancyR, 2))
                KeyValueRow("Free margin", Fmt.usd(state.account.freeMargin))
                // Drawdown turns bearish only when strictly above 5, so 5.0 still shows in the
                // normal text colour.
                KeyValueRow("Drawdown", Fmt.pct(state.account.drawdownPct, places = 1), if (state.account.drawdownPct > 5) fxBear else fxText)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("Risk budget used", color = fxMuted, fontSize = 12.5.sp)
        // The meter takes a 0–1 fraction, so the risk figure is divided by 100. For example, 85
        // fills the bar to 0.85 and is coloured bearish.
        MeterBar((riskUsed / 100.0).toFloat(), if (riskUsed > 70) fxBear else fxAccent, modifier = Modifier.fillMaxWidth().height(7.dp))
        val syms = symbolPerformance(state)
        // With no closed trades the list is empty, and the tiles are skipped so that first() and
        // last() are never called on an empty list.
        if (syms.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The list is sorted with the highest summed P&L first, so the first entry is the
                // best symbol.
                StatTile(
                    "Best symbol",
                    syms.first().first,
                    Modifier.weight(1f),
                    fxBull,
                    sub = Fmt.signedUsd(syms.first().second)
                )
                // The last entry has the lowest total. With only one traded symbol, both tiles
                // show that same symbol and amount.
                StatTile(
                    "Needs work",
                    syms.last().first,
                    Modifier.weight(1f),
                    fxBear,
                    sub = Fmt.signedUsd(syms.last().second)
                )
            }
        }
    }
}

/** Realised P&L per instrument from the closed trades, best first. */
private fun symbolPerformance(state: TraderUiState): List<Pair<String, Double>> =
    state.history.groupBy { it.display }
        .map { (display, trades) -> display to trades.sumOf { it.pnlUsd } }
        .sortedByDescending { it.second }
