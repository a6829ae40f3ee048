/*
 * Renders the account part of a client screen as two sections, both shown only when
 * describeAccount is true: a summary card of broker figures and a health card of status tiles and
 * account settings. Each currency figure runs through masked, target and figureAccent. Between
 * them they set the row's text, the number handed to SummaryRow and the accent. They decide from
 * three inputs: whether a BrokerConnection exists, whether the shared hidden flag is set, and
 * whether the figure is present. Most placeholders read a dash for guests and Unavailable
 * otherwise.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerFigures
import com.sellatia.trader.data.HomeTile
import com.sellatia.trader.data.accountKindWord
import com.sellatia.trader.ui.fxBlue
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

/**
 * Reads hidden.value during composition, so toggling that MutableState recomposes the rows with
 * masked or plain text. The four HomeTile arguments go unchanged to the health rows.
 */
@Composable
internal fun ColumnScope.AccountDetailsFoldContent(
    describeAccount: Boolean,
    connection: BrokerConnection?,
    figures: BrokerFigures?,
    hidden: MutableState<Boolean>,
    state: ClientState,
    currency: String,
    onOpenAutopilot: () -> Unit,
    ai: HomeTile,
    execution: HomeTile,
    broker: HomeTile,
    feed: HomeTile,
) {
    if (describeAccount) {
        Column(
            appear(Modifier, 5),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With a connection, a non-null localStamp result S gives the subtitle "Last reported
            // MT5 snapshot · S". A null stamp leaves the bare phrase, because orEmpty turns the
            // null suffix into an empty string.
            SectionHeader(
                "Account summary",
                if (connection != null)
                    "Last reported MT5 snapshot" +
                        localStamp(connection.lastSnapshotAt)?.let { " · $it" }.orEmpty()
                else
                    "No verified broker snapshot",
            )
            // Parsed once here so the accent test below can check for both a null and an exact
            // zero. A value like "abc" becomes null.
            val floating = figures?.floatingPnl?.toDoubleOrNull()
            Column(
                Modifier.fillMaxWidth().glass(22.dp).padding(horizontal = 14.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Equity, free margin and used margin follow one pattern: text, target and accent
                // all come from the same nullable figure and the same connection and hidden
                // inputs.
                SummaryRow(
                    Icons.Outlined.AccountBalanceWallet, "Equity",
                    masked(connection, hidden, state, currency, figures?.equity),
                    target(connection, hidden, figures?.equity),
                    figureAccent(connection, figures?.equity),
                    first = true,
                )
                SummaryRow(
                    Icons.Outlined.Savings, "Free margin",
                    masked(connection, hidden, state, currency, figures?.freeMargin),
                    target(connection, hidden, figures?.freeMargin),
                    figureAccent(connection, figures?.freeMargin),
                    first = true,
                )
                SummaryRow(
                    Icons.Outlined.Lock, "Used margin",
                    masked(connection, hidden, state, currency, figures?.usedMargin),
                    target(connection, hidden, figures?.usedMargin),
                    figureAccent(connection, figures?.usedMargin),
                    first = true,
                )
                // Stays neutral when hidden, with no connection, an unparseable value, or exactly
                // zero. Only a nonzero reported figure gets toneOf's colour.
                SummaryRow(
                    Icons.AutoMirrored.Outlined.TrendingUp, "Floating P/L",
                    masked(connection, hidden, state, currency, figures?.floatingPnl),
                    target(connection, hidden, figures?.floatingPnl),
                    accent = if (hidden.value || connection == null || floating == null || floating == 0.0) fxText
                             else toneOf(floating),
                    first = true,
                )
                // Reads figures directly rather than through masked. A marginLevel of 250 shows
                // "250%", and a null figures or null level shows Unavailable, guests included.
                SummaryRow(
                    Icons.Outlined.Speed, "Margin level",
                    figures?.marginLevel?.let { "${it}%" } ?: "Unavailable",
                    null,
                    fxText,
                    first = true,
                )
                // Like margin level, a missing count reads Unavailable whether or not the user is
                // a guest.
                SummaryRow(Icons.Outlined.Layers, "Open positions",
                    figures?.openPositions?.toString() ?: "Unavailable",
                    null,
                    fxText,
                    first = false,
                )
            }
        }
    }

    // Account health
    if (describeAccount) {
        Column(
            appear(Modifier, 6),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionHeader("Account health")
            Column(
                Modifier.fillMaxWidth().glass(22.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Column(
                    Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    HealthRow(Icons.Outlined.SmartToy, "AI mode", ai, first = true)
                    HealthRow(Icons.Outlined.Shield, "Execution", execution, first = true)
                    // Only the icon depends on the connection. The broker tile's own content comes
                    // from the caller.
                    HealthRow(
                        if (connection != null) Icons.Outlined.Link else Icons.Outlined.LinkOff,
                        "Broker", broker, first = true,
                    )
                    HealthRow(Icons.Outlined.Timeline, "Market data", feed, first = false)
                }

                Column(
                    Modifier.fillMaxWidth()
                        .background(fxSurfaceAlt.copy(alpha = 0.45f))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The Elvis fallback covers both a null connection and a null accountKind.
                        // A guest therefore sees a dash even when connected but the kind is
                        // missing.
                        DlItem(
                            "Account type",
                            connection?.accountKind?.let { accountKindWord(it) }
                                ?: if (state.isGuest) "—" else "Unavailable",
                            Modifier.weight(1f),
                        )
                        // A leverage of 500 renders as "1:500".
                        DlItem(
                            "Leverage",
                            connection?.leverage?.let { "1:$it" }
                                ?: if (state.isGuest) "—" else "Unavailable",
                            Modifier.weight(1f),
                        )
                    }
                    // With any connection present, this always reads one of the two killSwitch
                    // texts. The placeholders apply only when the connection is null.
                    DlItem(
                        "Emergency stop",
                        connection?.let {
                            if (it.killSwitch) "ON · no new orders" else "Off · available any time"
                        } ?: if (state.isGuest) "—" else "Unavailable",
                        Modifier.fillMaxWidth(),
                    )
                }
            }

            // Pause & emergency controls live on Autopilot.
            WebButton("Open Autopilot · Pause & emergency controls", false, onOpenAutopilot)
        }
    }
}

/**
 * The checks run in order, so a guest with a connection and a value still sees the cash text. A
 * signed-in user with a connection but a null figure sees Unavailable.
 */
private fun shown(connection: BrokerConnection?, state: ClientState, currency: String, value: String?): String =
    when {
        connection != null && value != null -> cash(value, currency)
        state.isGuest -> "—"
        else -> "Unavailable"
    }

/**
 * Blue marks a figure that is both reported and backed by a connection. The hidden flag is not
 * consulted, so masked bullets keep the blue accent.
 */
private fun figureAccent(connection: BrokerConnection?, value: String?) =
    if (connection != null && value != null) fxBlue else fxText

/**
 * Yields the numeric form for SummaryRow, or null when there is no connection, the flag is hidden,
 * the value is missing or the text won't parse. For example, "1234.50" gives 1234.5 and "1,234.50"
 * gives null.
 */
private fun target(connection: BrokerConnection?, hidden: MutableState<Boolean>, value: String?) =
    if (connection == null || hidden.value || value == null) null else value.toDoubleOrNull()

/**
 * Masks only a real reported figure. While hidden, a missing value still falls through to shown,
 * so the dash or Unavailable stays visible instead of bullets.
 */
private fun masked(connection: BrokerConnection?, hidden: MutableState<Boolean>, state: ClientState, currency: String, value: String?) =
    if (hidden.value && connection != null && value != null) "••••" else shown(connection, state, currency, value)
