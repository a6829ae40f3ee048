/*
 * Shows the help chat: a switch between the AI and team modes, language chips, a status line, the
 * message list and an input row with optional speech input. Everything shown comes from
 * ClientState, and every action goes out through a callback. The screen itself keeps only the
 * draft text, the listening flag and the scroll position. A SupportMic is held per context and
 * stopped when the screen leaves, and speech results overwrite the draft.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.ChatMessage
import com.sellatia.trader.data.ChatRole
import com.sellatia.trader.data.SupportChat
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSelected
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxText

/** The reply languages: the code sent, the word shown. */
private val LANGUAGES = listOf("en" to "English", "hi" to "Hindi", "kn" to "Kannada")

/** The help chat: KAVIX AI answers, or the KAVIX team in [ClientState.supportMode] "team". */
@Composable
fun AiChatScreen(
    state: ClientState,
    onAsk: (String) -> Unit,
    onBack: () -> Unit,
    onSetLanguage: (String) -> Unit = {},
    onSetMode: (String) -> Unit = {},
    onNaturalVoice: (String, String) -> Unit = { _, _ -> },
    onCall: (() -> Unit)? = null,
) {
    // The system back gesture leaves the screen the same way as the back row does.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Keyed on the context, so a new context gets a new mic instead of reusing one bound to the
    // old one.
    val mic = remember(context) { SupportMic(context) }
    var listening by remember { mutableStateOf(false) }
    // Stops the mic when the screen leaves composition or the mic is replaced, so speech input
    // does not keep running unseen.
    DisposableEffect(mic) { onDispose { mic.stop() } }
    var text by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    // Keyed on the message count and the last message's text length, so the list scrolls to the
    // bottom both when a message is added and while the last one grows.
    LaunchedEffect(state.supportChat.size, state.supportChat.lastOrNull()?.text?.length) { scroll.animateScrollTo(scroll.maxValue) }
    // Any mode value other than "ai" shows the team view.
    val team = state.supportMode != "ai"
    Column(webGround(Modifier.fillMaxSize()).statusBarsPadding().imePadding()) {
        WebBackRow(if (team) "KAVIX team" else "KAVIX AI", onBack)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Maps the tapped label back to a mode code: "KAVIX AI" sends "ai", and the other
            // label sends "team".
            Segmented(listOf("KAVIX AI", "KAVIX team"), if (team) "KAVIX team" else "KAVIX AI", { onSetMode(if (it == "KAVIX AI") "ai" else "team") })
            // The selected index is the position of the current language code, or -1 when it
            // matches none of the three. A tap sends the code at the tapped index, for example
            // index 1 sends "hi".
            WebChips(LANGUAGES.map { it.second }, LANGUAGES.indexOfFirst { it.first == state.aiLanguage }) { onSetLanguage(LANGUAGES[it].first) }
            // Team mode shows "Ticket <reference> · <status in lower case>" when a ticket exists,
            // else the team intro. AI mode shows the usage limits line.
            StatusLine(if (team) state.supportChatTicket?.let { "Ticket ${it.reference} · ${it.status.lowercase()}" } ?: SupportChat.TEAM_INTRO
                else SupportChat.limitsLine(state.supportLimits))
            // The call button appears only when a call callback is given.
            onCall?.let { WebButton("Call KAVIX AI", false, it) }
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Reading aloud sends the message text with the language chosen at that moment.
            state.supportChat.forEach { m -> ChatBubble(m) { onNaturalVoice(m.text, state.aiLanguage) } }
            // The writing hint follows the messages, so it sits at the bottom of the list.
            if (state.aiChatBusy) StatusLine("KAVIX AI is writing…")
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LabeledField("Message", text, { text = it }, singleLine = false, modifier = Modifier.weight(1f))
            // The speech button appears only when the mic reports it is available. Its label
            // follows the local listening flag.
            if (mic.available) SecondaryButton(if (listening) "Stop" else "Speak", {
                // Stopping clears the flag at once. Starting sets it before the mic starts, so the
                // label reads "Stop" while speech is captured.
                if (listening) { mic.stop(); listening = false } else {
                    listening = true
                    // Each recognised result replaces the whole draft, and the second callback
                    // clears the listening flag when recognition ends.
                    mic.start(SupportChat.speechLocale(state.aiLanguage), { text = it }, { listening = false })
                }
            })
            SecondaryButton("Send", {
                // Blank drafts and drafts sent while a reply is being written are ignored. A sent
                // draft is trimmed, and the field is cleared only when something was sent.
                if (text.isNotBlank() && !state.aiChatBusy) { onAsk(text.trim()); text = "" }
            })
        }
    }
}

/** One chat message: the customer's on the right, the AI's, team's and system's on the left. */
@Composable
private fun ChatBubble(m: ChatMessage, onReadAloud: () -> Unit) {
    // Only the customer's own messages are aligned to the right and use the selected colour.
    val mine = m.role == ChatRole.USER
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Column(
            Modifier.widthIn(max = 320.dp).background(if (mine) fxSelected else fxSurface, RoundedCornerShape(14.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The sender label is picked by role, and team messages get the accent colour so they
            // stand out from AI replies.
            Text(
                when (m.role) { ChatRole.USER -> "You"; ChatRole.AI -> "KAVIX AI"; ChatRole.TEAM -> SupportChat.TEAM_BADGE; ChatRole.SYSTEM -> "KAVIX" },
                color = if (m.role == ChatRole.TEAM) fxAccent else fxMuted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
            )
            // Strips "**" markers, so bold syntax is not shown raw. A blank message, such as one
            // still being written, shows "…".
            Text(m.text.replace("**", "").ifBlank { "…" }, color = fxText, fontSize = 14.5.sp, lineHeight = 20.sp)
        }
        // "Read aloud" is offered only for finished, non-blank AI replies, never for live ones.
        if (m.role == ChatRole.AI && !m.live && m.text.isNotBlank()) {
            Text("Read aloud", Modifier.pressable(RoundedCornerShape(8.dp), onClick = onReadAloud).padding(6.dp), color = fxAccent, fontSize = 12.sp)
        }
    }
}
