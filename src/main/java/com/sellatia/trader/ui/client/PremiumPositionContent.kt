/*
 * Renders the body of a position card in two overloads: one for an open position tagged with a
 * PAPER pill, and one for a broker position preview tagged with the account kind. Each overload
 * puts a header row above label/value rows drawn by PremiumFact. The header row has the symbol and
 * side on the left and the pill on the right. The column spaces its rows 7 dp apart. Missing
 * prices or profit show fallback text instead of a blank value.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerPositionPreview
import com.sellatia.trader.ui.fxAccent

@Composable
internal fun PremiumPositionContent(position: OpenPosition) {
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "${position.symbol} ${position.side}",
                color = fxText,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = KavixType.snug,
            )
            Pill(
                text = "PAPER",
                color = fxGold,
            )
        }
        PremiumFact("Quantity", position.openQuantity)
        PremiumFact("Entry", position.averageEntryPrice)
        // A null market price reads "Quote unavailable", the same text used below for an unpriced
        // P&L.
        PremiumFact("Market", position.marketPrice ?: "Quote unavailable")
        // Floating P&L appears only when the status is exactly "PRICED". Any other status shows
        // "Quote unavailable", even if floatingPnl holds a value. A "PRICED" status with a null
        // floatingPnl shows "Unavailable".
        val pnl = if (position.floatingPnlStatus == "PRICED") {
            position.floatingPnl ?: "Unavailable"
        } else {
            "Quote unavailable"
        }
        PremiumFact("Floating P&L", pnl)
    }
}

@Composable
internal fun PremiumPositionContent(preview: BrokerPositionPreview, state: ClientState) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("${preview.symbol} ${preview.side}", color = fxText, fontWeight = FontWeight.Black)
            // The account kind comes from the first entry of brokerConnections. first() throws
            // NoSuchElementException on an empty list, so this needs at least one connection.
            Pill(state.brokerConnections.first().accountKind, fxAccent)
        }
        PremiumFact("Ticket", preview.ticket)
        PremiumFact("Volume", preview.volume)
        PremiumFact("Open price", preview.openPrice)
        // Only profit gets a fallback here. Ticket, volume and open price are passed through
        // unchanged.
        PremiumFact("P&L", preview.profit ?: "Unavailable")
    }
}
