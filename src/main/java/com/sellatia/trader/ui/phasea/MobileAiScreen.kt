/*
 * Renders the AI tab as one lazily built column: a scrolling row of symbol pills, the plan card,
 * the assistant header, one bubble per chat message and the input field. All data comes from
 * TraderUiState and PhaseAState, and every user action leaves through the callbacks, so a tap
 * changes nothing here until the caller updates that state. The input's draft text is the only
 * state the screen keeps itself. Suggested replies are wired only to the newest message, and only
 * when the assistant sent it, so suggestions on older bubbles cannot be tapped.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ChatMessage
import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.data.DataFreshness
import com.sellatia.trader.data.MobileAiPlan
import com.sellatia.trader.data.PhaseAState
import com.sellatia.trader.ui.ConfidenceGauge
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.KeyValueRow
import com.sellatia.trader.ui.NoticeBanner
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.SectionTitle
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

/**
 * AI tab: the backend's AI plan for the selected symbol ([onSelect] picks another and loads its
 * plan, [onAction] reloads), then the assistant chat, which answers through [onAsk].
 */
@Composable
fun MobileAiScreen(
    state: TraderUiState,
    phaseA: PhaseAState,
    onAction: () -> Unit,
    onAsk: (String) -> Unit,
    onSelect: (String) -> Unit,
) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // Each quoted symbol becomes a pill, and the one equal to selectedSymbol is drawn
                // filled. A tap only calls onSelect, so the highlight moves when the caller
                // changes phaseA.selectedSymbol.
                phaseA.markets.forEach { row ->
                    Pill(row.symbol, fxAccent, Modifier.clickable { onSelect(row.symbol) }, filled = row.symbol == phaseA.selectedSymbol)
                }
            }
        }
        item { AiPlanCard(phaseA, onAction) }
        // The subtitle is "thinking…" while a reply is pending and null otherwise.
        item { SectionTitle("Assistant", if (state.assistantThinking) "thinking…" else null) }
        // Keys are message ids, so they must be unique within the chat or the lazy list fails.
        // onAsk is passed only for the last message, and only when it is not from the user. Every
        // other bubble gets null, and ChatBubble then hides its suggestions.
        items(state.chat, key = { it.id }) { message ->
            ChatBubble(message, onAsk.takeIf { message == state.chat.lastOrNull() && !message.fromUser })
        }
        // Sending is switched off while the assistant is thinking, so a second question cannot be
        // sent before the reply arrives. The field itself stays editable.
        item { ChatInput(enabled = !state.assistantThinking, onAsk = onAsk) }
    }
}

/**
 * The plan card picks one body. A loaded plan wins, even during a refresh, so the old plan stays
 * on screen. A spinner shows only when there is no plan and loading is true. Otherwise a
 * placeholder names the symbol.
 */
@Composable
private fun AiPlanCard(phaseA: PhaseAState, onRefresh: () -> Unit) {
    val plan = phaseA.plan
    FxCard(Modifier.fillMaxWidth()) {
        // A blank session is turned into null, so the title gets no empty subtitle.
        SectionTitle("AI plan · ${phaseA.selectedSymbol}", phaseA.session.ifBlank { null })
        Spacer(Modifier.height(10.dp))
        when {
            plan != null -> AiPlanDetail(plan)
            phaseA.loading -> CircularProgressIndicator(color = fxAccent, strokeWidth = 2.dp, modifier = Modifier.size(26.dp))
            else -> Text("No AI plan loaded for ${phaseA.selectedSymbol} yet.", color = fxMuted, fontSize = 13.sp)
        }
        // The error banner comes after whichever body was chosen, so an earlier plan and a load
        // error can show together.
        phaseA.errorMessage?.let {
            Spacer(Modifier.height(10.dp))
            NoticeBanner("AI service", it)
        }
        Spacer(Modifier.height(10.dp))
        // Disabled while loading, so this button cannot start a second refresh during one that is
        // running.
        OutlinedButton(onClick = onRefresh, enabled = !phaseA.loading, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text(if (phaseA.loading) "Refreshing…" else "Refresh analysis", color = fxAccent, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Lays out the full plan: gauge and header, then price rows only for fields that are present, then
 * explanation, reason lists, invalidation and a freshness footer.
 */
@Composable
private fun AiPlanDetail(plan: MobileAiPlan) {
    val color = aiDecisionColor(plan.decision)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The confidence fraction is scaled to a percentage for the gauge, e.g. 0.72 becomes 72.0.
        ConfidenceGauge(plan.confidence.toDouble() * 100.0, color, size = 64)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.symbol, color = fxText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.size(8.dp))
                // The enum name is shown with spaces, so NO_TRADE reads "NO TRADE". That decision
                // maps to fxFaint, which makes the pill unfilled.
                Pill(plan.decision.name.replace('_', ' '), color, filled = color != fxFaint, fontSize = 9)
            }
            // A blank timeframe is shown as "default timeframe" rather than left empty.
            Text("${plan.regime} · ${plan.timeframe.ifBlank { "default timeframe" }} · hold ${plan.expectedHoldingTime}",
                color = fxMuted, fontSize = 12.5.sp, lineHeight = 18.sp)
        }
    }
    Spacer(Modifier.height(8.dp))
    // The row appears when either bound exists, and a missing side shows a dash, e.g. entryLow
    // 1.25 and entryHigh null give "1.25 – —".
    if (plan.entryLow != null || plan.entryHigh != null) KeyValueRow("Entry zone", "${plan.entryLow ?: "—"} – ${plan.entryHigh ?: "—"}")
    plan.stopLoss?.let { KeyValueRow("Stop loss", it, fxBear) }
    plan.takeProfit1?.let { KeyValueRow("Target 1", it, fxBull) }
    plan.takeProfit2?.let { KeyValueRow("Target 2", it, fxBull) }
    // The ratio is shown as "1 : x", where x is riskReward passed to Fmt.decimals with 2.
    plan.riskReward?.let { KeyValueRow("Risk : reward", "1 : ${Fmt.decimals(it.toDouble(), 2)}") }
    Text(plan.explanation, color = fxText, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(vertical = 6.dp))
    // An empty list draws nothing, so sections with no reasons disappear without a stray title.
    ReasonList("Reasons to trade", plan.reasonsToTrade, fxBull)
    ReasonList("Reasons not to trade", plan.reasonsNotToTrade, fxGold)
    ReasonList("What can go wrong", plan.whatCanGoWrong, fxBear)
    KeyValueRow("Invalidation", plan.invalidation)
    // This when is used as a value, so it must cover every DataFreshness constant. A new constant
    // needs a colour here, or the code will not compile.
    val freshColor = when (plan.freshness) {
        DataFreshness.FRESH -> fxBull
        DataFreshness.AGING -> fxGold
        DataFreshness.STALE -> fxBear
    }
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Pill(plan.freshness.name, freshColor, fontSize = 8)
        Text("  ${plan.provider} · ${plan.modelVersion} · ${plan.dataTimestamp}", color = fxFaint, fontSize = 11.5.sp)
    }
}

@Composable
private fun ReasonList(title: String, reasons: List<String>, color: androidx.compose.ui.graphics.Color) {
    // Returning early emits nothing, not even the title.
    if (reasons.isEmpty()) return
    Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
    reasons.forEach { Text("• $it", color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp) }
}

/** One chat message; the latest assistant message also offers its suggested replies through [onSuggestion]. */
@Composable
private fun ChatBubble(message: ChatMessage, onSuggestion: ((String) -> Unit)?) {
    // User messages align to the end and assistant messages to the start. User messages get a
    // tinted accent background.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (message.fromUser) Alignment.End else Alignment.Start) {
        Box(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                .background(if (message.fromUser) fxAccent.copy(alpha = 0.16f) else fxSurface)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) { Text(boldMarked(message.text), color = fxText, fontSize = 14.sp, lineHeight = 20.sp) }
        // Suggestions need both a callback and a non-empty list.
        if (onSuggestion != null && message.suggestions.isNotEmpty()) {
            Row(Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a suggestion sends its text as a new question through onSuggestion.
                message.suggestions.forEach { s -> Pill(s, fxAccent, Modifier.clickable { onSuggestion(s) }) }
            }
        }
    }
}

/** The assistant marks figures with **bold**: every piece between a pair of markers is drawn bold. */
private fun boldMarked(text: String) = buildAnnotatedString {
    // Splitting on "**" puts the text between markers at odd indexes, e.g. "Buy **EUR/USD** now"
    // gives ["Buy ", "EUR/USD", " now"], and only index 1 is bold. The markers themselves are
    // dropped. With an unpaired marker, as in "a **b", everything after it is bold.
    text.split("**").forEachIndexed { i, part -> if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part) }
}

@Composable
private fun ChatInput(enabled: Boolean, onAsk: (String) -> Unit) {
    // rememberSaveable keeps the draft across configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    // Blank or whitespace-only drafts are ignored. After onAsk is called the draft is cleared, so
    // one tap sends once.
    val send = {
        if (text.isNotBlank()) {
            onAsk(text)
            text = ""
        }
    }
    // Both send paths check enabled: the keyboard's Send action in KeyboardActions and the
    // trailing button. The button also needs non-blank text.
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Ask the assistant…", color = fxMuted) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { if (enabled) send() }),
        trailingIcon = {
            IconButton(onClick = send, enabled = enabled && text.isNotBlank()) {
                // The tint follows only enabled, so the icon keeps the accent colour when the
                // draft is empty.
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = if (enabled) fxAccent else fxFaint)
            }
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = fxSurface, unfocusedContainerColor = fxSurface,
            focusedTextColor = fxText, unfocusedTextColor = fxText, cursorColor = fxAccent,
            focusedBorderColor = fxAccent, unfocusedBorderColor = fxSurfaceAlt,
        ),
    )
}
