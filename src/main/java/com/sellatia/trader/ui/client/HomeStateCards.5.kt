package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.HomeStates
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.kavix.rememberLoop
import com.sellatia.trader.ui.kavix.rememberReducedMotion

/**
 * Reconnection card: a pulsing broker-link badge, the reconnecting title (with last-seen time
 * when known), an explanatory body and a button that starts the connect flow.
 */
@Composable
@Suppress("FunctionName")
private fun ReconnectingCard(
    brokerName: String,
    direct: Boolean,
    lastSeen: String?,
    onConnect: () -> Unit,
) {
    val reduced = rememberReducedMotion()
    val pulse by rememberLoop(1800, reduced, 0.7f, true, "reconnect")

    Column(
        modifier = Modifier.fillMaxWidth().glass(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CardBadge(Icons.Outlined.CloudSync, fxGold)
            // weight(1f) gives the text column the width left after the badge, so long titles wrap
            // instead of pushing the badge off.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Dot alpha maps pulse linearly onto 0.4..1.0: pulse 0 gives 0.4, pulse 0.5
                    // gives 0.7 and pulse 1 gives full opacity, so the dot never fully disappears.
                    Box(modifier = Modifier.size(7.dp).drawBehind { drawCircle(fxGold.copy(alpha = 0.4f + 0.6f * pulse)) })
                    Text(text = "BROKER LINK", color = fxGold, style = KavixType.eyebrow)
                }
                Text(
                    text = HomeStates.reconnectingTitle(null),
                    color = fxText,
                    fontSize = 16.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.snug,
                    lineHeight = 21.sp,
                )
                // With no last-seen value the whole line is omitted rather than shown with a
                // placeholder.
                if (lastSeen != null) {
                    Text(
                        text = "Last seen $lastSeen · KAVIX keeps checking by itself",
                        color = fxGold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // A blank or whitespace-only broker name falls back to "your broker", so the body never
        // shows an empty name.
        Text(
            text = HomeStates.reconnectingBody(if (brokerName.isBlank()) "your broker" else brokerName, direct),
            color = fxMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        // Only the label depends on direct; both variants call the same onConnect.
        WebButton(
            if (direct) "Open my MT5 account" else "Switch to Cloud connect (no PC needed)",
            false,
            onConnect,
        )
    }
}
