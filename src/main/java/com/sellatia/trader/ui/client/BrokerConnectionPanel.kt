/*
 * Renders the client's broker accounts as read-only Compose UI. BrokerConnectionPanel shows either
 * an empty state or one ConnectionCard per BrokerConnection. Each card stacks a notice banner, an
 * identity row, the StateRow pills, the ConnectionCardContent access summary, optional freshness
 * and access warnings, the account figures drawn through Figure, and an age line. The functions
 * here keep no state of their own; every value is read from the BrokerConnection fields each time
 * they compose.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerFigures
import com.sellatia.trader.data.credentialAccessLabel
import com.sellatia.trader.data.kavixExecutionLabel
import com.sellatia.trader.ui.EmptyState
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.KeyValueRow
import com.sellatia.trader.ui.NoticeBanner
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.SectionTitle

/**
 * The client's own MetaTrader 5 account, read-only. These are real figures from the user's own
 * terminal, not the KAVIX simulated terminal.
 *
 * [BrokerFigures] is shown as relayed by the bridge. When no reading has arrived yet, that is
 * labelled instead of showing numbers.
 */
@Composable
fun BrokerConnectionPanel(connections: List<BrokerConnection>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // The count badge is passed as null for an empty list, so the title appears bare rather
        // than reading "0".
        SectionTitle("Broker connection", if (connections.isEmpty()) null else "${connections.size}")
        Spacer(Modifier.height(8.dp))

        if (connections.isEmpty()) {
            EmptyState(
                title = "No MetaTrader account connected",
                body = "Run the KAVIX bridge on the Windows PC where your MetaTrader 5 terminal is " +
                    "installed, and sign that terminal in with your investor (read-only) password. " +
                    "Your account will appear here.",
            )
            // Leaves the Column lambda early, so the empty-state message is the only content below
            // the title.
            return@Column
        }

        // The spacer goes only before the second and later cards, so a single card gets no gap and
        // three cards get two 12dp gaps.
        connections.forEachIndexed { index, connection ->
            if (index > 0) Spacer(Modifier.height(12.dp))
            ConnectionCard(connection)
        }
    }
}

@Composable
private fun ConnectionCard(connection: BrokerConnection) {
    FxCard(Modifier.fillMaxWidth()) {
        Column {
            // The banner accent is fxAccent only when the execution capability is exactly
            // "AUTO_AUTHORIZED"; any other value, including an unrecognised one, falls back to
            // fxGold.
            NoticeBanner(
                title = connection.readOnlyBanner,
                body = "KAVIX reads this account. It cannot open, change or close a trade on it.",
                accent = if (connection.kavixExecutionCapability == "AUTO_AUTHORIZED") fxAccent else fxGold,
            )
            Spacer(Modifier.height(12.dp))

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(connection.brokerName, color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("${connection.serverName} · ${connection.loginMasked}", color = fxMuted, fontSize = 13.sp)
                }
                // Only "REAL" gets its own colour; "DEMO", "CONTEST" and any unlisted kind all
                // render in fxGold.
                Pill(
                    text = connection.accountKind,
                    color = when (connection.accountKind) {
                        "DEMO" -> fxGold
                        "REAL" -> Color(0xFF78A9FF)
                        "CONTEST" -> fxGold
                        else -> fxGold
                    },
                )
            }

            Spacer(Modifier.height(12.dp))
            // The status pills sit above the bordered access summary.
            StateRow(connection)
            Spacer(Modifier.height(10.dp))

            FxCard(Modifier.fillMaxWidth(), border = fxGold.copy(alpha = 0.45f)) {
                ConnectionCardContent(connection)
            }

            // Reading the property into a local first lets the null check smart-cast the value to
            // a non-null String for the banner body.
            val freshnessWarning = connection.freshnessWarning
            if (freshnessWarning != null) {
                Spacer(Modifier.height(12.dp))
                NoticeBanner(title = "Out of date", body = freshnessWarning, accent = fxGold)
            }

            val accessWarning = connection.accessWarning
            if (accessWarning != null) {
                Spacer(Modifier.height(12.dp))
                NoticeBanner(title = "This login can trade", body = accessWarning, accent = fxGold)
            }

            Spacer(Modifier.height(14.dp))
            val figures = connection.figures
            // A null figures object means no reading has arrived yet, so this placeholder line is
            // shown instead of a table of dashes.
            if (figures == null) {
                Text(
                    "No reading has arrived from the bridge yet.",
                    color = fxMuted,
                    fontSize = 13.sp,
                )
            } else {
                // A null currency becomes an empty string, which Figure treats as blank and then
                // shows the bare value with no unit.
                val currency = connection.currency.orEmpty()
                Figure("Balance", figures.balance, currency)
                Figure("Equity", figures.equity, currency)
                Figure("Used margin", figures.usedMargin, currency)
                Figure("Free margin", figures.freeMargin, currency)
                // Margin level gets a percent sign instead of a currency. For example, 250 becomes
                // "250%", and a null level stays null so Figure shows a dash.
                Figure("Margin level", figures.marginLevel?.let { "$it%" }, "")
                Figure("Floating P&L", figures.floatingPnl, currency)
                // The counts are turned into text here with their own dash fallback, so Figure
                // never receives null for these two rows.
                Figure("Open positions", figures.openPositions?.toString() ?: "—", "")
                Figure("Pending orders", figures.pendingOrders?.toString() ?: "—", "")
            }

            Spacer(Modifier.height(14.dp))
            val ageSeconds = connection.ageSeconds
            // Chooses the largest unit that fits and cuts it down by division. With whole-number
            // seconds, 45 gives "45s", 150 gives "2m" (150/60) and 7300 gives "2h" (7300/3600).
            val ageLabel = when {
                ageSeconds == null -> "never updated"
                ageSeconds < 60 -> "updated ${ageSeconds}s ago"
                ageSeconds < 3600 -> "updated ${ageSeconds / 60}m ago"
                else -> "updated ${ageSeconds / 3600}h ago"
            }
            Text(
                "Read by the KAVIX bridge on ${connection.agentName} · terminal " +
                    "${connection.terminalInstanceKey} · $ageLabel",
                color = fxMuted,
                fontSize = 13.sp,
            )
            Text(
                "This is your MetaTrader 5 account, read from your own terminal. It is not the KAVIX " +
                    "simulated terminal.",
                color = fxMuted,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun StateRow(connection: BrokerConnection) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The first matching branch wins, so a connection whose kill switch is on shows only
        // STOPPED, even if it is also revoked or stale. In the same way, a stale connection shows
        // STALE even when its terminal reports connected.
        when {
            connection.killSwitch -> Pill("STOPPED", fxBear, dot = true)
            connection.status == "REVOKED" -> Pill("REVOKED", fxBear)
            connection.status == "DISABLED" -> Pill("DISABLED", fxGold)
            connection.stale -> Pill("STALE", fxGold)
            connection.terminalConnected -> Pill("CONNECTED", fxAccent, dot = true)
            else -> Pill("TERMINAL DOWN", fxBear)
        }
        // The login-type pill is green-accented only for "INVESTOR_READ_ONLY"; every other access
        // mode is gold.
        Pill(
            credentialAccessLabel(connection.credentialAccessMode),
            if (connection.credentialAccessMode == "INVESTOR_READ_ONLY") fxAccent else fxGold,
        )
        Pill(
            kavixExecutionLabel(connection.kavixExecutionCapability),
            if (connection.kavixExecutionCapability == "AUTO_AUTHORIZED") fxAccent else fxGold,
        )
        // The mode string is shown with underscores turned into spaces but keeps its casing,
        // unlike the lowercased rows in ConnectionCardContent.
        Pill(connection.mode.replace('_', ' '), fxMuted)
    }
}

@Composable
fun Figure(label: String, value: String?, currency: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = fxMuted, fontSize = 13.sp)
        // A null value gives a dash, a blank currency gives the value alone, and otherwise the
        // currency follows after a space, as in "1200.50 USD".
        Text(
            text = when {
                value == null -> "—"
                currency.isBlank() -> value
                else -> "$value $currency"
            },
            color = fxText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** How KAVIX reaches the account: the login type, the access it grants and the terminal's switches. */
@Composable
private fun ConnectionCardContent(connection: BrokerConnection) {
    Text("How KAVIX reaches this account", color = fxGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    // Both mode strings are lowercased and have underscores replaced, so "INVESTOR_READ_ONLY"
    // reads "investor read only".
    KeyValueRow("Login type", connection.credentialAccessMode.lowercase().replace('_', ' '))
    KeyValueRow("Access", connection.accessMode.lowercase().replace('_', ' '))
    // The nullable Boolean is split three ways, so a terminal that never reported the switch is
    // not shown as "Off".
    KeyValueRow(
        "Terminal auto-trading",
        when (connection.terminalAutoTradingEnabled) { true -> "On"; false -> "Off"; null -> "Not reported" },
    )
    // Shows "Yes" only when both tradeAllowed and tradeExpert are true; if either one is false,
    // the row reads "No".
    KeyValueRow("Trading allowed", if (connection.tradeAllowed && connection.tradeExpert) "Yes" else "No")
}
