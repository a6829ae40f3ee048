package com.sellatia.trader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Money

// Top app bar actions: account hub button plus equity and day P&L summary.
@Composable
fun RowScope.TopBarActions(state: TraderUiState, onOpenAccountHub: () -> Unit) {
    // Only opens the hub; this button never hides it again, so the caller must close it.
    IconButton(onClick = onOpenAccountHub) {
        Icon(Icons.Outlined.AccountCircle, contentDescription = "Account")
    }
    Column(modifier = Modifier.padding(end = 14.dp), horizontalAlignment = Alignment.End) {
        // Equity goes through state.inr before Money.rupees formats it, so equity changes
        // recompose this text.
        Text(text = Money.rupees(state.inr(state.account.equity)), color = fxText, fontSize = 15.5.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, style = KavixType.tabular)
        // The text shows dayPnlPct, but the colour comes from dayPnl, not from the percentage.
        Text(text = Fmt.signedPct(state.account.dayPnlPct), color = pnlColor(state.account.dayPnl), fontSize = 12.5.sp, fontFamily = interFamily, style = KavixType.tabular)
    }
}
