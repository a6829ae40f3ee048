/*
 * Renders the broker connection screen in Compose and passes every tap to callbacks supplied by
 * the caller. The only state it keeps is one remembered value. BrokerScreen shows either a
 * platform list for first pairing or a stack of per-account panels followed by a shorter platform
 * list. Tapping a panel's disconnect box only stores that connection. On the next composition the
 * screen returns early and draws DisconnectSheet in its place, and the caller's onDisconnect runs
 * only from the sheet's confirm button. PlatformRow and ConnectedPanel emit into the caller's
 * Column, so anything they draw after their main row stacks in that list.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

/**
 * Broker connection screen: lists the platforms that can be paired, or the
 * already paired accounts with a way to disconnect them. Disconnecting asks
 * for confirmation in a full-screen sheet first.
 */
@Composable
fun BrokerScreen(
    connections: List<BrokerConnection>,
    onStartPairing: (BrokerPlatform) -> Unit,
    onDisconnect: (BrokerConnection) -> Unit,
    onBack: () -> Unit,
) {
    // Holds the connection waiting for confirmation, where null means no sheet. remember keeps it
    // across recompositions but not after the screen leaves composition, so leaving and returning
    // clears it.
    var confirmDisconnect by remember { mutableStateOf<BrokerConnection?>(null) }
    // Copied into a local val because a delegated var cannot be smart-cast. The null check below
    // then makes pending non-null inside the branch, and the lambdas capture this fixed value.
    val pending = confirmDisconnect

    // While a disconnect is pending, the sheet replaces the whole screen and the early return
    // skips the header and list. onConfirm clears the state before calling the callback, so the
    // sheet closes whether or not the caller removes the connection.
    if (pending != null) {
        DisconnectSheet(
            connection = pending,
            onConfirm = { confirmDisconnect = null; onDisconnect(pending) },
            onDismiss = { confirmDisconnect = null },
        )
        return
    }

    Column(Modifier.fillMaxSize().background(K.ground)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(K.raised)
                .padding(horizontal = KDim.gutter, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "‹", color = K.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.width(24.dp).clickable { onBack() },
            )
            Text("Broker connection", color = K.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        KRule()

        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KDim.gutter, vertical = 14.dp),
        ) {
            // An empty list means nothing is paired yet, so every BrokerPlatform entry is offered.
            // Otherwise the paired accounts come first.
            if (connections.isEmpty()) {
                // ── get connected ────────────────────────────────────────────
                KLabel("Choose your platform")
                Spacer(Modifier.height(KDim.gapS))
                KBody(
                    "KAVIX reads prices and account state from your own terminal. " +
                        "It never asks for your trading password.",
                    color = K.inkMuted, size = 12,
                )
                Spacer(Modifier.height(KDim.gapL))
                BrokerPlatform.entries.forEach { platform ->
                    PlatformRow(platform, onClick = { onStartPairing(platform) })
                    Spacer(Modifier.height(KDim.gapM))
                }
            } else {
                // ── connected accounts ───────────────────────────────────────
                connections.forEach { conn ->
                    ConnectedPanel(conn, onDisconnect = { confirmDisconnect = conn })
                    Spacer(Modifier.height(KDim.gapL))
                }
                KLabel("Add another platform")
                Spacer(Modifier.height(KDim.gapS))
                // MT5 is left out of this second list, so it offers every other entry. Each
                // connected panel above already shows the MT5 badge.
                BrokerPlatform.entries.filter { it != BrokerPlatform.MT5 }.forEach { platform ->
                    PlatformRow(platform, onClick = { onStartPairing(platform) })
                    Spacer(Modifier.height(KDim.gapM))
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun PlatformRow(platform: BrokerPlatform, onClick: () -> Unit) {
    // isConnectable controls both the click handler and the colours. A disabled row is still drawn
    // but ignores taps and shows its detail text underneath.
    val enabled = platform.isConnectable
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(K.panel, RoundedCornerShape(KDim.radius))
            .border(
                1.dp,
                if (enabled) K.brand.copy(alpha = 0.45f) else K.line,
                RoundedCornerShape(KDim.radius),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlatformBadge(platform)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                platform.display,
                color = if (enabled) K.ink else K.inkFaint,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(platform.subtitle, color = K.inkDim, fontSize = 12.5.sp)
        }
        // The chip is chosen from status, separately from isConnectable, so the label and the
        // enabled state come from two different properties of the platform.
        when (platform.status) {
            PlatformStatus.AVAILABLE -> KChip("CONNECT", K.brand, K.bullWash, filled = true)
            PlatformStatus.COMING_SOON -> KChip(platform.statusLabel(), K.inkFaint, K.panel)
            PlatformStatus.ON_REQUEST -> KChip(platform.statusLabel(), K.accent, K.accentWash)
        }
    }
    // These two elements sit outside the Row, so they land in the caller's Column directly under
    // the row and before the caller's own spacer.
    if (!enabled) {
        Spacer(Modifier.height(4.dp))
        KBody(platform.detail, color = K.inkDim, size = 11)
    }
}

@Composable
private fun ConnectedPanel(conn: BrokerConnection, onDisconnect: () -> Unit) {
    // accountKind counts as real when it equals REAL in any letter case, which gives the
    // bear-coloured border and chip. Any other value gets the neutral border and the paper
    // colours.
    val real = conn.accountKind.equals("REAL", ignoreCase = true)
    KPanel(border = if (real) K.bear.copy(alpha = 0.45f) else K.line) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            PlatformBadge(BrokerPlatform.MT5)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(conn.brokerName, color = K.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    conn.accountKind + " · " + conn.loginMasked,
                    color = K.inkDim, fontSize = 12.5.sp, fontFamily = interFamily,
                    style = KavixType.tabular,
                )
            }
            // The chip shows accountKind uppercased, so a value of real is displayed as REAL.
            KChip(
                conn.accountKind.uppercase(),
                if (real) K.bear else K.paperInk,
                if (real) K.bearWash else K.paperWash,
            )
        }
        Spacer(Modifier.height(KDim.gapM))
        KRule()
        Spacer(Modifier.height(KDim.gapM))
        KRow("Server", conn.serverName, size = 12)
        KRow(
            "Terminal",
            if (conn.terminalConnected) "connected" else "offline",
            color = if (conn.terminalConnected) K.bull else K.bear,
            size = 12,
        )
        // An ageSeconds of 42 reads 42s ago, and null reads never. The warn colour depends on
        // stale alone, not on the age value.
        KRow(
            "Last reading",
            conn.ageSeconds?.let { "${it}s ago" } ?: "never",
            color = if (conn.stale) K.warn else K.ink,
            size = 12,
        )
        KRow("Mode", conn.mode, size = 12)
        Spacer(Modifier.height(KDim.gapL))
        // This box only reports the tap upward. BrokerScreen turns it into a pending confirmation
        // instead of disconnecting.
        Box(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, K.bearLine, RoundedCornerShape(KDim.radius))
                .clickable { onDisconnect() }
                .padding(vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("DISCONNECT", color = K.bear, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        }
    }
}

@Composable
private fun DisconnectSheet(
    connection: BrokerConnection,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dimmed backdrop fills the screen and calls onDismiss when tapped, so a tap outside the
    // card cancels.
    Box(
        Modifier.fillMaxSize().background(K.ground.copy(alpha = 0.94f))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // Because padding comes before background, there is a 22dp gap outside the card on each
        // side. The padding after background then insets the content 20dp inside the card's fill.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 22.dp)
                .background(K.raised)
                .padding(20.dp),
        ) {
            KChip("DISCONNECT", K.bear, K.bearWash, filled = true)
            Spacer(Modifier.height(13.dp))
            Text(
                "Disconnect ${connection.brokerName}?",
                color = K.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            KBody(
                "KAVIX will stop reading this account. Analysis and plans stop immediately.",
                color = K.inkMuted, size = 13,
            )
            Spacer(Modifier.height(7.dp))
            KBody(
                "Your positions and orders at ${connection.brokerName} are not affected — " +
                "this app has no live execution adapter, so it cannot close or change anything " +
                "at your broker. Manage them in your MetaTrader terminal.",
                color = K.warn, size = 13,
            )
            Spacer(Modifier.height(7.dp))
            KBody("You can pair the same account again at any time.",
                color = K.inkDim, size = 12)
            Spacer(Modifier.height(18.dp))
            // This box is the only path to onConfirm. The Keep connected box below and the
            // backdrop both call onDismiss.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(K.bear)
                    .clickable { onConfirm() }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("DISCONNECT", color = K.onAccent, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
            }
            Spacer(Modifier.height(9.dp))
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clickable { onDismiss() }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Keep connected", color = K.inkMuted, fontSize = 13.sp)
            }
        }
    }
}
