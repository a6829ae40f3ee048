/*
 * Renders a performance statistics snapshot as a lazy list item: three rows of three equally
 * weighted stat tiles under a "Performance" title, wrapped in a card. JournalStatsSection builds a
 * private grid holding the stats and calls its LazyItemScope extension through `with`. Tiles that
 * would show a meaningless value when their count is zero show "—" instead.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.PerformanceStats

/** 📈 Performance stats — a 3×3 grid of stat tiles. */
private class JournalStatsGrid(private val stats: PerformanceStats) {

    /**
     * Declared as an extension on LazyItemScope inside the class, so it can only be called with
     * both a grid instance and a lazy item scope as receivers, which is what JournalStatsSection
     * arranges.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column {
            SectionTitle("Performance")
            Spacer(Modifier.height(10.dp))
            // Row 1 — net PnL, win rate, profit factor
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                StatTile(
                    "Net P&L", Fmt.signedUsd(stats.netPnl),
                    modifier = Modifier.weight(1f),
                    valueColor = pnlColor(stats.netPnl)
                )
                // Only the percentage is replaced by the dash when there are no trades; the sub
                // line still reads e.g. "0W / 0L".
                StatTile(
                    "Win rate",
                    if (stats.trades == 0) "—" else Fmt.pct(stats.winRatePct, 0),
                    modifier = Modifier.weight(1f),
                    sub = "${stats.wins}W / ${stats.losses}L"
                )
                StatTile(
                    "Profit factor",
                    when {
                        // The zero-trades check comes first, so an infinite factor is shown as "∞"
                        // only when trades exist.
                        stats.trades == 0 -> "—"
                        // An infinite factor also satisfies the `>= 1.0` colour test below, so it
                        // is drawn in fxBull; exactly 1.0 is bull too, while 0.99 is bear.
                        stats.profitFactor.isInfinite() -> "∞"
                        else -> Fmt.decimals(stats.profitFactor, 2)
                    },
                    modifier = Modifier.weight(1f),
                    valueColor = if (stats.profitFactor >= 1.0) fxBull else fxBear
                )
            }
            Spacer(Modifier.height(8.dp))
            // Row 2 — expectancy, drawdown, net pips
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The formatted number gets an "R" suffix appended after Fmt.decimals, so the
                // suffix is never applied to the dash.
                StatTile(
                    "Expectancy",
                    if (stats.trades == 0) "—" else Fmt.decimals(stats.expectancyR, 2) + "R",
                    modifier = Modifier.weight(1f),
                    sub = "per trade",
                    valueColor = pnlColor(stats.expectancyR)
                )
                // Unlike its neighbours, drawdown has no zero-trades dash and always uses the
                // fixed gold colour.
                StatTile(
                    "Max drawdown", Fmt.pct(stats.maxDrawdownPct, 1),
                    modifier = Modifier.weight(1f),
                    valueColor = fxGold
                )
                StatTile(
                    "Net pips",
                    if (stats.trades == 0) "—" else Fmt.pips(stats.totalPips),
                    modifier = Modifier.weight(1f),
                    valueColor = pnlColor(stats.totalPips)
                )
            }
            Spacer(Modifier.height(8.dp))
            // Row 3 — averages
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Averages are guarded by their own counts, so with 3 wins and 0 losses avg win
                // shows a value while avg loss shows "—".
                StatTile(
                    "Avg win",
                    if (stats.wins == 0) "—" else Fmt.usd(stats.avgWinUsd),
                    modifier = Modifier.weight(1f),
                    valueColor = fxBull
                )
                StatTile(
                    "Avg loss",
                    if (stats.losses == 0) "—" else Fmt.usd(stats.avgLossUsd),
                    modifier = Modifier.weight(1f),
                    valueColor = fxBear
                )
                StatTile(
                    "Avg hold",
                    if (stats.trades == 0) "—" else Fmt.duration(stats.avgHoldMinutes),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/** The performance grid as one lazy list item, in a card. */
@Composable
internal fun LazyItemScope.JournalStatsSection(stats: PerformanceStats) {
    // A new grid wraps the same stats on each composition; `with` supplies it as the dispatch
    // receiver while this function's LazyItemScope stays the extension receiver.
    FxCard(Modifier.fillMaxWidth()) { with(JournalStatsGrid(stats)) { invoke() } }
}
