/*
 * Lists six account and broker fields as label-value rows divided by rules, and shows a dash for
 * each optional value that is missing.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.ui.fxText

/** Account & broker details list. */
@Composable
fun ColumnScope.ConnectedAccountDetails(connection: BrokerConnection) {
    InsetRow("Login", connection.loginMasked, valueColor = fxText)
    Rule()
    InsetRow("Server", connection.serverName, valueColor = fxText)
    Rule()
    val kindWord = kindWord(connection.accountKind)
    // A blank kind word, and not only a null kind, is shown as a dash.
    val kindValue = if (kindWord.isNotBlank()) kindWord else "—"
    InsetRow("Account type", kindValue, valueColor = fxText)
    Rule()
    // Leverage is printed as a ratio, so 500 becomes "1:500", and null shows a dash.
    val leverage = connection.leverage?.let { "1:$it" } ?: "—"
    InsetRow("Leverage", leverage, valueColor = fxText)
    Rule()
    val currencyValue = connection.currency ?: "—"
    InsetRow("Currency", currencyValue, valueColor = fxText)
    Rule()
    // The snapshot time goes through shortDate only when it is present.
    val readingAt = connection.lastSnapshotAt?.let { shortDate(it) } ?: "—"
    InsetRow("Last reading", readingAt, valueColor = fxText)
}
