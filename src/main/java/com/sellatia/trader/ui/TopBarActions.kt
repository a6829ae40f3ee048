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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
private fun RowScope.TopBarActions(showAccountHub: MutableState<Boolean>, uiState: State<TraderUiState>) {
    // Only sets the flag to true; this button never hides the hub again, so whoever owns
    // showAccountHub must reset it.
    IconButton(onClick = { showAccountHub.value = true }) {
        Icon(Icons.Outlined.AccountCircle, contentDescription = "Account")
    }
    Column(modifier = Modifier.padding(end = 14.dp), horizontalAlignment = Alignment.End) {
        // Equity goes through uiState.inr before Money.rupees formats it; uiState.value is read
        // here, so equity changes recompose this text.
        Text(text = Money.rupees(uiState.value.inr(uiState.value.account.equity)), color = fxText, fontSize = 15.5.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, style = KavixType.tabular)
        // The text shows dayPnlPct, but the colour comes from dayPnl, not from the percentage.
        Text(text = Fmt.signedPct(uiState.value.account.dayPnlPct), color = pnlColor(uiState.value.account.dayPnl), fontSize = 12.5.sp, fontFamily = interFamily, style = KavixType.tabular)
    }
}
