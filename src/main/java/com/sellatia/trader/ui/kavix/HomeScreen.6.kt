package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.KavixStatusView

// Lays out the account figures from the first broker connection in a bordered column of rows.
@Composable
private fun MetricGrid(s: ClientState, view: KavixStatusView) {
    // Only the first connection is shown; an empty list leaves fig and cur null, so every metric
    // gets null.
    val conn = s.brokerConnections.firstOrNull()
    val fig = conn?.figures
    val cur = conn?.currency
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, k.line, RoundedCornerShape(KDim.radius))
    ) {
        Row(Modifier.fillMaxWidth()) {
            Metric("Equity", fig?.equity, cur, Modifier.weight(1f))
            // The two weighted cells split the width left after this 1 dp divider equally.
            Box(Modifier.width(1.dp).height(50.dp).background(k.line))
            Metric("Available", fig?.freeMargin, cur, Modifier.weight(1f))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(k.line))
        Row(Modifier.fillMaxWidth()) {
            Metric("Floating P&L", fig?.floatingPnl, cur, Modifier.weight(1f), signed = true)
            Box(Modifier.width(1.dp).height(50.dp).background(k.line))
            // A position count, not an amount, hence money = false; the safe call passes null when
            // figures are missing.
            Metric("Open", fig?.openPositions?.toString(), cur, Modifier.weight(1f), money = false)
        }
    }
    // Shown only while figures are missing; hasConnection separates a paired terminal that has not
    // reported yet from no pairing at all.
    if (fig == null) {
        Spacer(Modifier.height(KDim.gapS))
        Text(
            if (view.hasConnection) "No reading has arrived from your terminal yet."
            else "Figures appear once an MT5 account is paired.",
            color = k.inkDim, fontSize = 12.sp,
        )
    }
}
