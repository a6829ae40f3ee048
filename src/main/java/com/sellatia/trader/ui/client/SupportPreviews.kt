/*
 * Draws fixed preview versions of the support, chat and live-help screens, chosen by a screen id
 * string. Render matches the id against the keys listed in screens and builds each screen from
 * stub action objects whose callbacks do nothing. The chat preview reads its messages from a
 * ClientState built around the sample conversation, and the support preview uses a default
 * ClientState.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.ChatMessage
import com.sellatia.trader.data.ChatRole

internal object SupportPreviews {
    /**
     * These are exactly the ids Render has a branch for; any other id draws nothing.
     */
    val screens = setOf("190-chat", "190-live", "190-support")

    /**
     * Each action slot gets an empty lambda, and the multi-argument ones ignore their parameters,
     * so taps in the preview have no effect.
     */
    private val noSupport = SupportActions({}, {}, {}, {}, {}, {}, { _, _, _ -> }, { _, _ -> }, {})
    private val noLive = LiveHelpActions({}, {}, {}, {}, {})
    /**
     * The sample thread covers the user, AI and team roles, with timestamps in ascending order.
     */
    private val chat = listOf(
        ChatMessage("1", ChatRole.USER, "Gold ka kya scene hai abhi?", "2026-11-08T05:10:00Z"),
        ChatMessage("2", ChatRole.AI, "**XAUUSD** is near 4,066 on the KAVIX Terminal feed. KAVIX Rules have no setup on gold right now, so Autopilot waits. No setup means no trade.", "2026-11-08T05:10:04Z"),
        ChatMessage("3", ChatRole.USER, "My trade is not showing", "2026-11-08T05:11:00Z"),
        ChatMessage("4", ChatRole.TEAM, "Hi, this is the KAVIX team. Your MT5 link is connected; the trade shows within 15 seconds on Live trades.", "2026-11-08T05:12:30Z")
    )

    @Composable
    fun Render(screen: String) {
        // An unknown screen id falls through to the empty else branch instead of failing.
        when (screen) {
            "190-live" -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                VoiceTradeBanner({})
                LiveHelpCard(noLive, 1)
                TerminalLinkRow({})
            }
            "190-chat" -> AiChatScreen(ClientState(supportChat = chat), {}, {}, {})
            "190-support" -> SupportScreen(ClientState(), noSupport, {})
            else -> {}
        }
    }
}
