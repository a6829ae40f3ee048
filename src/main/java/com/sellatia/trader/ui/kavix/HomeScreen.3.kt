package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Hero card that presents equity, the daily safety limit, open positions and risk per trade.
@Composable
private fun ConnectedHero(
    equity: Double,
    openCount: Int?,
    currency: String?,
    dailyLossBudget: String?,
    riskPerTradePct: String?,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        KLabel("Equity", K.inkFaint)
        Spacer(Modifier.height(4.dp))
        // Without a currency the equity is shown as a plain number.
        KFigure(
            if (currency == null) fmtNumber(equity) else fmtMoney(equity, currency),
            size = 30,
            weight = FontWeight.Bold,
        )
        Spacer(Modifier.height(KDim.gapM))
        KRule()
        Spacer(Modifier.height(KDim.gapM))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // All three columns take weight 1f, so each gets an equal third of the row.
            Column(modifier = Modifier.weight(1f)) {
                KLabel("Today's safety limit")
                Spacer(Modifier.height(3.dp))
                // A missing limit reads "not set", unlike the other two figures, which read
                // "unavailable".
                if (dailyLossBudget != null) {
                    KFigure(dailyLossBudget, size = 16)
                } else {
                    KBody("not set", color = K.inkFaint, size = 14)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                KLabel("Open now")
                Spacer(Modifier.height(3.dp))
                if (openCount != null) {
                    // Any open position turns the count to the warning colour, and zero stays in
                    // the normal ink colour.
                    KFigure(
                        "$openCount",
                        size = 16,
                        color = if (openCount > 0) K.warn else K.ink,
                    )
                } else {
                    KBody("unavailable", color = K.inkFaint, size = 14)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                KLabel("Risk per trade")
                Spacer(Modifier.height(3.dp))
                if (riskPerTradePct != null) {
                    // A percent sign is appended here, so the value must arrive as a bare number,
                    // for example "1.5" shows as "1.5%".
                    KFigure(
                        "$riskPerTradePct%",
                        size = 16,
                        color = K.accent,
                    )
                } else {
                    KBody("unavailable", color = K.inkFaint, size = 14)
                }
            }
        }
    }
}
