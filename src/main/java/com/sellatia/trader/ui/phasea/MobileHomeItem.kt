/*
 * Renders a lazy-list card that shows one watched instrument's symbol, percentage change and price
 * chart, all read from the TraderUiState given to the constructor. The card picks its row once per
 * composition and hands that row's candles, instrument, mid price and signal to ProfessionalChart.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.TraderUiState
import com.sellatia.trader.WatchRow
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.ProfessionalChart
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.interFamily
import com.sellatia.trader.ui.pnlColor

/**
 * LiveMarketCard is an extension on LazyItemScope, so it can only be called from inside a lazy
 * list item block.
 */
internal class MobileHomeItem(private val state: TraderUiState) {
    @Composable
    fun LazyItemScope.LiveMarketCard() {
        // Chart the top opportunity's instrument, falling back to the first watched row.
        val row: WatchRow? = state.watch.firstOrNull { it.instrument.symbol == state.topOpportunity?.symbol } ?: state.watch.firstOrNull()
        FxCard(border = fxAccent.copy(alpha = 0.30f)) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // With an empty watch list, row is null and the header falls back to the
                        // fixed label.
                        Text(row?.instrument?.symbol ?: "Market", color = fxText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        Text("Live market view", color = fxMuted, fontSize = 12.5.sp)
                    }
                    // The change badge appears only when the row has a quote, and its colour comes
                    // from the same changePct value.
                    row?.quote?.let { Text(Fmt.signedPct(it.changePct), color = pnlColor(it.changePct), fontWeight = FontWeight.Bold, fontFamily = interFamily, style = KavixType.tabular) }
                }
                Spacer(Modifier.height(10.dp))
                // With no row, the chart still draws, getting an empty candle list and null
                // instrument, price and signal.
                ProfessionalChart(row?.candles ?: emptyList(), row?.instrument, row?.quote?.mid, row?.signal, Modifier.fillMaxWidth().height(220.dp))
            }
        }
    }
}
