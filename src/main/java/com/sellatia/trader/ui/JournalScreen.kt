/*
 * Renders the trade journal as one lazy list built from TraderUiState: a title line with equity
 * against starting balance, a stats section, an optional win-rate-by-conviction card, a counted
 * header, then either an empty-state card or one row per closed trade, and a simulation footnote.
 * JournalScreen fixes the order of these items and decides which optional ones appear; the private
 * composables below it only draw what they are passed.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.ClosedTrade
import com.sellatia.trader.core.Direction
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Performance
import com.sellatia.trader.core.PerformanceStats

@Composable
fun JournalScreen(state: TraderUiState) {
    val stats = state.stats
    val trades = state.history

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { JournalStatsHeader(stats, state) }
        item { JournalStatsSection(stats) }

        // Conviction calibration: win rate grouped by trade confidence, shown only when there is data.
        val byConf = Performance.winRateByConfidence(trades)
        if (byConf.isNotEmpty()) item { ConfidenceBreakdown(byConf) }

        item { TradesHeader(trades) }

        if (trades.isEmpty()) {
            item { JournalEmptyState() }
        } else {
            // Rows are keyed by trade id so each row stays tied to its trade when the history
            // changes; two trades with the same id would make LazyColumn throw on the duplicate
            // key.
            items(trades, key = { it.id }) { TradeRow(it) }
        }
        item { JournalFooter() }
    }
}

@Composable
private fun TradeRow(trade: ClosedTrade) {
    // A single color derived from the P&L is shared by the accent bar and both right-hand texts,
    // so a row reads consistently as a win or a loss.
    val color = pnlColor(trade.pnlUsd)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(fxSurface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.dp).height(34.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(trade.display, color = fxText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(6.dp))
                // Only BUY gets the bull color; any other direction falls through to the bear
                // color.
                Pill(trade.direction.label, if (trade.direction == Direction.BUY) fxBull else fxBear, fontSize = 9)
            }
            // Lots are shown with two decimals and conviction with none, for example "0.50 lots"
            // and "72% conviction".
            Text("${trade.reason.label} · ${com.sellatia.trader.core.Fmt.decimals(trade.lots, 2)} lots · held " +
                "${com.sellatia.trader.core.Fmt.duration(trade.holdMinutes)} · " +
                "${com.sellatia.trader.core.Fmt.decimals(trade.confidence, 0)}% conviction",
                color = fxFaint, fontSize = 12.5.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The tabular style keeps figures at equal width so amounts line up from row to row.
            Text(Fmt.signedUsd(trade.pnlUsd), color = color, fontSize = 15.5.sp,
                fontWeight = FontWeight.Bold, fontFamily = interFamily, style = KavixType.tabular)
            Text("${Fmt.pips(trade.pips)}p · ${Fmt.decimals(trade.rMultiple, 2)}R",
                color = color, fontSize = 12.5.sp, fontFamily = interFamily, style = KavixType.tabular)
        }
    }
}

@Composable
private fun JournalStatsHeader(stats: PerformanceStats, state: TraderUiState) {
    Column {
        Text("Journal", color = fxText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The count here comes from stats.trades, while the trades header counts history.size, so
        // the two figures can differ if stats and history disagree.
        Text("${stats.trades} closed trades · equity ${Fmt.usd(state.account.equity)} from ${Fmt.usd(state.startingBalance)}",
            color = fxMuted, fontSize = 13.sp)
    }
}

/** Win rate per confidence band, so the trader can see whether conviction pays. */
@Composable
private fun ConfidenceBreakdown(byConf: List<Pair<String, Double>>) {
    FxCard(Modifier.fillMaxWidth()) {
        Column {
            SectionTitle("Win rate by conviction")
            Spacer(Modifier.height(6.dp))
            // The 50.0 threshold treats winRate as a percentage, and a tie counts as good: 50.0
            // shows in fxBull, while 49.9 shows in fxBear.
            byConf.forEach { (band, winRate) ->
                KeyValueRow(band, Fmt.pct(winRate, 0), valueColor = if (winRate >= 50.0) fxBull else fxBear)
            }
        }
    }
}

@Composable
private fun TradesHeader(trades: List<ClosedTrade>) {
    // The count is the size of the list passed in, so an empty history shows "0" above the
    // empty-state card.
    SectionTitle("Closed trades", "${trades.size}")
}

@Composable
private fun JournalEmptyState() {
    FxCard(Modifier.fillMaxWidth()) {
        Text("No closed trades yet. Every trade the agent or you close lands here with its reason, size and result.",
            color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun JournalFooter() {
    // The footnote is always the last item, whether or not any trades exist.
    SimulationFootnote(Modifier.padding(top = 4.dp))
}
