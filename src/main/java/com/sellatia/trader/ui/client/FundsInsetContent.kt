/*
 * Draws three tappable rows, Funds, Transactions and Verification, separated by dividers indented
 * 48 dp. Funds and Transactions both call onOpenPortfolio; Verification calls onOpenVerification.
 * The funds value depends on whether figures still wait for a reading, and the verification text
 * and colour come from state.kycStatus.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted

@Composable
fun ColumnScope.FundsInset(
    figures: Figures,
    onOpenPortfolio: () -> Unit,
    state: ClientState,
    onOpenVerification: () -> Unit,
) {
    InsetRow(
        label = "Funds",
        // While the figures still wait for a reading there is no balance to show,
        // so say so instead of a made-up amount.
        value = if (figures.waitingFor != null) "No reading yet"
        else cash(figures.balance, figures.currency),
        showChevron = true,
        icon = { BrandGlyph(Mark.WALLET, Modifier.size(24.dp)) },
        onClick = onOpenPortfolio,
    )
    Rule(leadingPad = 48)
    // This row has no value and shares the portfolio callback with Funds.
    InsetRow(
        label = "Transactions",
        showChevron = true,
        icon = { BrandGlyph(Mark.DOCUMENT, Modifier.size(24.dp)) },
        onClick = onOpenPortfolio,
    )
    Rule(leadingPad = 48)
    InsetRow(
        label = "Verification",
        value = verificationWord(state.kycStatus),
        showChevron = true,
        valueColor = if (state.kycStatus == "MORE_INFO_REQUIRED"
            || state.kycStatus == "REJECTED") fxGold else fxMuted,
        icon = { BrandGlyph(Mark.SHIELD, Modifier.size(24.dp)) },
        onClick = onOpenVerification,
    )
}
