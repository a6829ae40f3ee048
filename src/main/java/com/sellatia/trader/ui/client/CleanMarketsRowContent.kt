/*
 * Renders each broker universe entry as a tappable row inside an enclosing Compose column, showing
 * the broker symbol, a display name, and the bid and spread from the client state's quote map.
 * Tapping a row passes its canonical symbol to the symbol callback. The row whose canonical symbol
 * equals the selected string gets a highlighted background and is followed by an inline detail
 * section, which receives the timeframe callback.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerAiUniverseEntry
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

import java.util.Locale

/**
 * The content is invoked as an extension on ColumnScope, so it can only be called inside a Column,
 * where its rows stack vertically.
 */
internal class CleanMarketsRowContent(
  private val rows: List<BrokerAiUniverseEntry>,
  private val state: ClientState,
  private val selected: String,
  private val onSelectSymbol: (String) -> Unit,
  private val onSelectTimeframe: (String) -> Unit,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // A rule is drawn before every row except the first, so three rows get two separators.
    rows.forEachIndexed { index, row ->
      if (index > 0) Rule()
      // A symbol with no entry in the quote map leaves quote null, so the row shows a dash for the
      // bid and "No quote" in place of the spread.
      val contract = state.brokerMarketQuotes[row.canonicalSymbol]
      val quote = contract?.quote
      val isSelected = selected == row.canonicalSymbol
      // The click handler is remembered with the callback and row as keys, so the same lambda is
      // reused across recompositions while both stay equal.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(if (isSelected) fxSurfaceAlt else Color.Transparent)
          .clickable(
            onClick = remember(
              onSelectSymbol,
              row,
            ) { { onSelectSymbol(row.canonicalSymbol) } },
          )
          .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        // Fall back to the asset class, capitalized, when the symbol has no display name.
        val name = SYMBOL_NAMES[row.canonicalSymbol]
          ?: row.assetClass.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
        // Weight 1 lets the name column take the remaining width, which pushes the price column to
        // the right edge.
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.spacedBy(2.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          Text(
            text = row.brokerSymbol,
            color = fxText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
          )
          Text(
            text = name,
            color = fxMuted,
            fontSize = 13.sp,
          )
        }
        Column(
          verticalArrangement = Arrangement.spacedBy(2.dp),
          horizontalAlignment = Alignment.End,
        ) {
          Text(
            text = quote?.bid ?: "—",
            color = fxText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
          )
          Text(
            text = if (quote != null) "Spread ${quote.spread}" else "No quote",
            color = fxMuted,
            fontSize = 13.sp,
          )
        }
      }
      // When no row's canonical symbol equals the selected string, no detail section is shown.
      if (isSelected) {
        Rule(0)
        SymbolDetail(state, row.canonicalSymbol, row.brokerSymbol, onSelectTimeframe)
      }
    }
  }
}
