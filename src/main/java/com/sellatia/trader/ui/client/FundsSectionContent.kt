/*
 * Wraps the funds rows in a single inset group, forwarding figures, state and both callbacks
 * unchanged to FundsInset.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.sellatia.trader.ClientState

/** Funds section — balance, transactions and verification. */
@Composable
fun ColumnScope.FundsSection(
    figures: Figures,
    onOpenPortfolio: () -> Unit,
    state: ClientState,
    onOpenVerification: () -> Unit,
) {
    InsetGroup { FundsInset(figures, onOpenPortfolio, state, onOpenVerification) }
}
