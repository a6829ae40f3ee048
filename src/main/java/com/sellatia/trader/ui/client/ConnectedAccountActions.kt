/*
 * Renders the footer rows of a connected-account card inside a column: an optional plan-capacity
 * row, an always-present connect-another row, and an optional disconnect row, with rules between
 * them.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear

/** Trailing rules + footer: plan account capacity, connect-another, disconnect. */
@Composable
fun ColumnScope.ConnectedAccountActions(
    accountsAllowed: Int?,
    accountsUsed: Int?,
    onConnectAnother: () -> Unit,
    onDisconnect: (() -> Unit)?,
    confirmDisconnect: MutableState<Boolean>,
) {
    // The capacity row and its rule appear only when the plan limit is known; a missing used count
    // falls back to 1, so allowed 3 with used null reads "1 of 3 used".
    if (accountsAllowed != null) {
        InsetRow(
            label = "MT5 accounts on your plan",
            value = "${accountsUsed ?: 1} of $accountsAllowed used",
            valueColor = fxAccent,
        )
        Rule()
    }
    InsetRow(label = "Connect another account", showChevron = true, onClick = onConnectAnother)
    // onDisconnect is only checked for presence here; tapping the row just sets confirmDisconnect
    // to true and never calls onDisconnect itself.
    if (onDisconnect != null) {
        Rule()
        InsetRow(
            "Disconnect this account",
            onClick = remember { { confirmDisconnect.value = true } },
            labelColor = fxBear,
        )
    }
}
