/*
 * Builds the connection rows of an inset group from an optional broker connection and the client
 * state. When a connection exists, it draws an account row, then a 48 dp divider; the row's text
 * comes from the connection and its colour from the broker tile. A second row always follows, and
 * its label and tap target change with the connection and the link state. With no connection, both
 * rows' taps go to onConnect; once connected, the second row calls onAddAccount instead.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AccountLabels
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.LinkedAccount
import com.sellatia.trader.data.brokerTile
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted

@Composable
fun ColumnScope.ConnectionInset(
    connection: BrokerConnection?,
    loading: Boolean,
    onConnect: () -> Unit,
    state: ClientState,
    onAddAccount: () -> Unit,
) {
    if (connection != null) {
        // The tile's amber flag drives both the value text and its colour, so they always switch
        // together.
        val tile = brokerTile(connection, loading)
        // The account's kind leads, then the broker name; blank parts are skipped.
        InsetRow(
            label = listOf(AccountLabels.label(AccountLabels.kindOf(connection.accountKind)),
                connection.brokerName)
                .filter { it.isNotBlank() }.joinToString(" · "),
            // An amber broker tile carries the sync state after its " · "; otherwise
            // the row just says "Connected".
            value = if (tile.amber) tile.text.substringAfter(" · ") else "Connected",
            subtext = listOf(connection.loginMasked, connection.serverName)
                .filter { it.isNotBlank() }.joinToString(" · "),
            showChevron = true,
            valueColor = if (tile.amber) fxGold else fxMuted,
            icon = { BrandGlyph(Mark.ACCOUNT, Modifier.size(24.dp)) },
            onClick = onConnect,
        )
        // The divider only appears when there is an account row above the add row.
        Rule(leadingPad = 48)
    }
    InsetRow(
        label =
            when {
                connection != null -> "Add another account"
                state.link is LinkedAccount.Connecting -> "MT5 account connecting…"
                state.linkChecking && !state.isGuest -> "Checking MT5 connection…"
                else -> "Connect MT5"
            },
        showChevron = true,
        icon = { BrandGlyph(Mark.CONNECT, Modifier.size(24.dp)) },
        onClick = if (connection == null) onConnect else onAddAccount,
    )
}
