/*
 * Renders the open-positions list from a TraderUiState: a summary card, then either an empty-state
 * message or one card per position followed by a close-all button, and a footnote, all inside one
 * LazyColumn. Data flows in only through the state argument, and user actions flow out only
 * through the onClose callback (given a position id) and the onCloseAll callback, so the screen
 * holds no state of its own. Total risk is summed once in TradesScreen and handed to the summary,
 * while floating P/L is summed inside the summary itself.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

import com.sellatia.trader.PositionRow
import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Direction
import com.sellatia.trader.core.Fmt

import kotlin.math.abs

/**
 * TRADES SCREEN — open positions. Each card shows live numeric P/L, the R-multiple, a
 * progress bar toward take-profit, and explicit stop/target levels.
 */
@Composable
fun TradesScreen(state: TraderUiState, onClose: (Long) -> Unit, onCloseAll: () -> Unit) {
    val open = state.positions
    // Adds riskUsd over every open position for the "At risk" tile; with no positions the sum is
    // 0.0.
    val totalRisk = open.sumOf { it.position.riskUsd }

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { TradesSummary(open, state, totalRisk) }

        // The close-all button is emitted only when at least one position is open, so it never
        // appears beside the empty-state message.
        if (open.isEmpty()) {
            item { EmptyPositionsMessage() }
        } else {
            // Keying items by position id keeps each card tied to its own position when one closes
            // or the list reorders, rather than matching cards by list index.
            items(open, key = { it.position.id }) { row -> PositionCard(row, onClose) }
            item { CloseAllButton(onCloseAll) }
        }
        item { TradesFooter() }
    }
}

/**
 * Builds one position card: a header with pair, side, lot size and live P/L, a progress bar toward
 * take-profit, the stop and target levels, the opening reason and a close button that reports this
 * position's id.
 */
@Composable
private fun PositionCard(row: PositionRow, onClose: (Long) -> Unit) {
    val p = row.position
    val isBuy = p.direction == Direction.BUY
    val sideColour = if (isBuy) fxBull else fxBear
    val pnlColour = pnlColor(row.pnlUsd)
    // The stop counts as protecting the trade once it sits at or beyond entry in the trade's
    // favour, with equality included. For a BUY with entry 1.1000 and stop 1.1005 this is true.
    // For a SELL with entry 1.1000 and stop 1.0995 it is also true. A BUY with its stop at 1.0980
    // is false.
    val slProtected = if (isBuy) p.stopLoss >= p.entryPrice else p.stopLoss <= p.entryPrice

    // The card border takes the P/L colour at 35% alpha, so it tints with the same colour as the
    // P/L figure.
    FxCard(modifier = Modifier.fillMaxWidth(), border = pnlColour.copy(alpha = 0.35f)) {
        Column {
            // Header: pair + side · live P/L.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.display, color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.size(8.dp))
                        Pill(p.direction.label, sideColour, filled = true, fontSize = 10)
                        Spacer(Modifier.size(6.dp))
                        Pill("${Fmt.decimals(p.lots, 2)} lots", fxMuted, fontSize = 10)
                    }
                    Text(
                        "in ${row.instrument.formatPrice(p.entryPrice)} · " +
                            "now ${row.instrument.formatPrice(row.price)}",
                        color = fxMuted, fontSize = 13.sp, fontFamily = interFamily, style = KavixType.tabular,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        Fmt.signedUsd(row.pnlUsd),
                        color = pnlColour, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        fontFamily = interFamily, style = KavixType.tabular,
                    )
                    Text(
                        "${Fmt.pips(row.pips)}p · ${Fmt.decimals(row.rMultiple, 2)}R",
                        color = pnlColour, fontSize = 12.5.sp, fontFamily = interFamily, style = KavixType.tabular,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // A negative progress value, as when price has moved away from the target, is drawn as
            // an empty bar. Values above zero are passed through unchanged, with no upper clamp
            // here.
            MeterBar(
                progress = if (row.progressToTarget > 0f) row.progressToTarget else 0f,
                color = fxBull,
                modifier = Modifier.fillMaxWidth().height(6.dp),
            )

            // SL & TP levels.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "SL ${row.instrument.formatPrice(p.stopLoss)}",
                    color = if (slProtected) fxBull else fxBear, fontSize = 12.5.sp,
                    fontFamily = interFamily, style = KavixType.tabular,
                )
                // The distance is measured from the current price, not the entry, so it shrinks as
                // price nears the stop. For example, price 1.1050, stop 1.1020 and pipSize 0.0001
                // give 30.0p to stop. Once the stop is protected, the text is replaced by "risk
                // removed".
                Text(
                    if (slProtected) "risk removed"
                    else "${Fmt.decimals(abs(row.price - p.stopLoss) / row.instrument.pipSize, 1)}p to stop",
                    color = fxFaint, fontSize = 12.5.sp,
                )
                Text(
                    "TP ${row.instrument.formatPrice(p.takeProfit)}",
                    color = fxBull, fontSize = 12.5.sp, fontFamily = interFamily, style = KavixType.tabular,
                )
            }

            Spacer(Modifier.height(10.dp))
            Text(
                p.openReason,
                color = fxFaint, fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )

            // The clip comes before background and clickable, so both the fill and the touch
            // ripple follow the rounded shape. The inner padding enlarges the tap area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(fxSurfaceAlt)
                    .clickable { onClose(p.id) }
                    .padding(vertical = 9.dp),
                horizontalArrangement = Arrangement.Center,
            ) { Text("Close position", color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** Open count, floating P/L and the dollars still at risk across every open position. */
@Composable
private fun TradesSummary(open: List<PositionRow>, state: TraderUiState, totalRisk: Double) {
    // Floating P/L is the sum of live pnlUsd over the rows passed in; an empty list gives 0.0.
    val floating = open.sumOf { it.pnlUsd }
    FxCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows the open count against the configured maximum, for example "3 / 5".
            StatTile("Open", "${open.size} / ${state.config.maxOpenPositions}", Modifier.weight(1f))
            StatTile("Floating", Fmt.signedUsd(floating), Modifier.weight(1f), valueColor = pnlColor(floating))
            StatTile("At risk", Fmt.usd(totalRisk), Modifier.weight(1f), valueColor = fxBear)
        }
    }
}

@Composable
private fun EmptyPositionsMessage() {
    FxCard(modifier = Modifier.fillMaxWidth()) {
        Text("No open positions. Take a signal, or let the autopilot open one when a setup qualifies.",
            color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

/**
 * Fires onCloseAll with no arguments. Which positions get closed is left to the caller.
 */
@Composable
private fun CloseAllButton(onCloseAll: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(fxBear.copy(alpha = 0.14f))
            .clickable { onCloseAll() }
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
    ) { Text("Close all positions", color = fxBear, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Places the shared simulation footnote at the end of the list, with a small top gap.
 */
@Composable
private fun TradesFooter() {
    SimulationFootnote(Modifier.padding(top = 4.dp))
}
