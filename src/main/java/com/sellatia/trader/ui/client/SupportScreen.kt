/*
 * Renders the help screen in one of two modes, chosen only by whether the state holds an open
 * ticket thread: the desk with quick answers, a new-ticket form and the ticket list, or a single
 * ticket's message thread. Every user intent leaves through the SupportActions callbacks, and
 * results such as answers, tickets, the busy flag and errors come back in through ClientState. The
 * screen itself keeps only transient form text and chip indexes in remembered state. Back handling
 * is shared by both modes: an open thread is closed first, and the screen is left only when no
 * thread is shown.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.core.SupportTopic
import com.sellatia.trader.data.SupportTicket
import com.sellatia.trader.ui.EmptyState
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/** Ticket categories and priorities offered when opening a ticket: the code sent, the word shown. */
private val CATEGORIES = listOf("ACCOUNT" to "Account", "TRADING" to "Trading", "BILLING" to "Plan & payment", "OTHER" to "Other")
/**
 * The chip index chosen in SupportDesk indexes these lists directly, so pair order must match the
 * chip rows. Index 0 is preselected, so "ACCOUNT" and "NORMAL" are sent unless the user picks
 * otherwise.
 */
private val PRIORITIES = listOf("NORMAL" to "Normal", "HIGH" to "Urgent")

/** The support desk: quick answers on the phone, then the tickets with the KAVIX team. */
@Composable
fun SupportScreen(state: ClientState, actions: SupportActions, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val thread = state.supportThread
    // With a thread open, system back closes the thread instead of leaving the screen. The back
    // row below makes the same choice, so both routes agree.
    BackHandler(onBack = if (thread != null) actions.onCloseThread else onBack)
    // Keyed on Unit, so the load runs once when the screen enters composition and not on later
    // state changes.
    LaunchedEffect(Unit) { actions.onLoad() }
    Column(webGround(modifier.fillMaxSize()).statusBarsPadding()) {
        WebBackRow(thread?.let { "Ticket ${it.reference}" } ?: "Help & support", if (thread != null) actions.onCloseThread else onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both modes sit in one scrolling column, so every ticket row and every message is
            // composed at once rather than lazily.
            if (thread != null) TicketThread(thread, state.supportUnavailable, state.busy, actions) else SupportDesk(state, actions)
        }
    }
}

@Composable
private fun SupportDesk(state: ClientState, actions: SupportActions) {
    // Lost whenever SupportDesk leaves composition, for example while a thread is open.
    var question by remember { mutableStateOf("") }
    // Keyed on supportQuestion, so each newly asked question replaces the ticket body with that
    // question (or empty text when null). An answer handed to a person can then become a ticket
    // without retyping, but any edits are discarded on the next question.
    var body by remember(state.supportQuestion) { mutableStateOf(state.supportQuestion.orEmpty()) }
    var category by remember { mutableIntStateOf(0) }
    var priority by remember { mutableIntStateOf(0) }
    SectionHeader("Quick answers", "Answered at once from your own account.")
    // Index -1 highlights no chip. The tapped index is looked up again in SupportTopic.offered,
    // which works because the labels are mapped from that same list in the same order.
    WebChips(SupportTopic.offered.map { it.question }, -1) { actions.onAskTopic(SupportTopic.offered[it]) }
    LabeledField("Your question", question, { question = it })
    // Blank input is ignored, and the question is trimmed before it is sent.
    WebButton("Ask", false, { if (question.isNotBlank()) actions.onAskQuestion(question.trim()) })
    state.supportAnswer?.let { answer ->
        Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows the question the answer belongs to from state, not from the local field, which
            // may already hold new text.
            state.supportQuestion?.let { Text(it, color = fxMuted, fontSize = 13.sp) }
            Text(answer.text, color = fxText, fontSize = 14.sp, lineHeight = 20.sp)
            if (answer.handedToHuman) StatusLine("The KAVIX team can look at this: open a ticket below.", color = fxAccent)
            WebButton("Clear", false, actions.onClearAnswer)
        }
    }
    SectionHeader("Open a ticket", "A person from the KAVIX team replies here and by e-mail.")
    WebChips(CATEGORIES.map { it.second }, category) { category = it }
    WebChips(PRIORITIES.map { it.second }, priority) { priority = it }
    LabeledField("Describe the problem", body, { body = it }, singleLine = false)
    // While busy, the label changes and the click is ignored; the button itself stays enabled. The
    // form fields are not cleared here.
    WebButton(if (state.busy) "Sending…" else "Open ticket", true, {
        if (body.isNotBlank() && !state.busy) actions.onOpenTicket(CATEGORIES[category].first, PRIORITIES[priority].first, body.trim())
    })
    SectionHeader("Your tickets")
    StatusLine(state.supportUnavailable, error = true)
    val tickets = state.supportTickets
    // A null list means the tickets are not loaded yet, which is kept apart from an empty list.
    when {
        tickets == null -> StatusLine("Loading tickets…")
        tickets.isEmpty() -> EmptyState("No tickets yet", "Tickets you open appear here.")
        else -> InsetGroup {
            tickets.forEachIndexed { i, t ->
                if (i > 0) Rule()
                InsetRow(
                    t.subject, value = statusWord(t.status), showChevron = true,
                    subtext = "${t.reference} · ${shortDate(t.lastMessageAt ?: t.createdAt)}",
                    onClick = { actions.onOpenThread(t.id) },
                )
            }
        }
    }
}

@Composable
private fun TicketThread(thread: SupportTicket, error: String?, sending: Boolean, actions: SupportActions) {
    // Keyed on the thread id, so switching tickets starts with an empty draft. The effect below
    // clears the draft only when the message count changes and the newest message is not from an
    // agent, so an incoming agent reply leaves a half-typed draft alone.
    var reply by remember(thread.id) { mutableStateOf("") }
    // The typed reply stays until the thread shows it, so a failed send loses nothing.
    LaunchedEffect(thread.messages.size) { if (thread.messages.lastOrNull()?.fromAgent == false) reply = "" }
    Text(thread.subject, color = fxText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    PremiumFact("Status", statusWord(thread.status))
    thread.messages.forEach { m ->
        Column(Modifier.webCard(14.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${if (m.fromAgent) "KAVIX team" else "You"} · ${shortDate(m.createdAt)}",
                color = if (m.fromAgent) fxAccent else fxMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(m.body, color = fxText, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
    // A closed thread hides both the reply field and the resolve button.
    if (thread.writable) {
        LabeledField("Reply", reply, { reply = it }, singleLine = false)
        WebButton(if (sending) "Sending…" else "Send reply", true, { if (reply.isNotBlank() && !sending) actions.onReply(thread.id, reply.trim()) })
        // Unlike the send button, resolve has no busy guard.
        WebButton("Mark resolved", false, { actions.onResolve(thread.id) })
    } else {
        StatusLine("This ticket is closed. Open a new one if you still need help.")
    }
    // The same error line is shown in both modes.
    StatusLine(error, error = true)
}
