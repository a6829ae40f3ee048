/*
 * Wraps the connection rows in one inset group and passes every argument unchanged to
 * ConnectionInset, which does all the layout and state decisions.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerConnection

/** Connection section — the linked account or the connect action. */
@Composable
fun ColumnScope.ConnectionSection(
    connection: BrokerConnection?,
    loading: Boolean,
    onConnect: () -> Unit,
    state: ClientState,
    onAddAccount: () -> Unit,
) {
    InsetGroup { ConnectionInset(connection, loading, onConnect, state, onAddAccount) }
}
