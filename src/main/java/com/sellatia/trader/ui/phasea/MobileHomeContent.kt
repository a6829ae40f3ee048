/*
 * Builds the mobile Home tab as one stateless Compose column from a single TraderUiState snapshot.
 * It reads the account figures, the equity curve list and the starting balance, and formats money
 * through Fmt. Nothing here holds or changes state, so each recomposition with a new state redraws
 * every value. Top to bottom, it shows the header row, the day P&L line, the chart when there is
 * enough data, and a row of three stat tiles.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.ui.EquityCurve
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.interFamily
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.StatTile
import com.sellatia.trader.ui.pnlColor

/**
 * Render-only content of the mobile Home tab: portfolio totals, day P&L,
 * equity curve and account stat tiles.
 */
@Composable
fun MobileHomeContent(state: TraderUiState) {
    Column {
        // Portfolio header + sim badge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this label column all the width left after the pill, which pushes
            // the pill to the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("Total portfolio", color = fxMuted, fontSize = 14.sp)
                // Equity, not balance, is the headline figure; balance shows up separately in a
                // tile below.
                Text(
                    Fmt.usd(state.account.equity),
                    color = fxText,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-1).sp,
                    fontFamily = interFamily,
                    style = KavixType.tabular,
                )
            }
            Pill(text = "SIMULATED", color = fxAccent, filled = true, fontSize = 9)
        }
        // The text and its color both come from the same dayPnl value, so the sign and the color
        // always agree.
        Text(
            Fmt.signedUsd(state.account.dayPnl) + " today",
            color = pnlColor(state.account.dayPnl),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )

        // Equity curve anchored to the starting balance; drawn only with at
        // least two points.
        if (state.equityCurve.size > 1) {
            EquityCurve(
                values = state.equityCurve,
                baseline = state.startingBalance,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .padding(top = 14.dp),
            )
        }

        // Each tile takes weight(1f), so the three tiles split the width equally after the two
        // 8.dp gaps.
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StatTile("Balance", Fmt.usd(state.account.balance), Modifier.weight(1f))
            StatTile("Free margin", Fmt.usd(state.account.freeMargin), Modifier.weight(1f))
            // The open-position count is shown as a plain integer string instead of going through
            // Fmt.
            StatTile("Open", state.account.openPositions.toString(), Modifier.weight(1f))
        }
    }
}
