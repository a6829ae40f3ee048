/*
 * Runs one voice trading call: it turns each spoken line into a backend chat turn, a staged draft,
 * or the execution of that draft, and publishes everything through one state flow for the screen.
 * ask() first settles a pending draft by yes or no. Otherwise it sends recent history plus account
 * context, parses any action, applies account, stop and plan gates, then stages the draft with a
 * timestamp and, for new orders, a risk verdict. confirm() consumes the staged draft after
 * checking its age and the unlock window, then calls the client per order, position or change.
 * say(), add() and audit() keep the screen lines, the chat history and the audit trail in step
 * under one call id.
 */
package com.sellatia.trader.data

import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android side of the voice desk: speech in, draft built, trade placed.
 */
class VoiceDeskSession(
    private val client: KavixBackendClient,
    private val snapshot: () -> Snapshot,
    private val onTraded: () -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** The snapshot the voice layer needs, provided on demand. */
    data class Snapshot(
        val account: TradingAccountSummary?,
        val state: AccountState?,
        val real: Boolean,
        val canTrade: Boolean,
        val quote: (String) -> Pair<String, String>?,
        val tz: String,
        /** (English, Hindi) explanation of why no account can be used. */
        val blocked: Pair<String, String>? = null,
    )

    // Every change goes through update, which applies its lambda atomically, so coroutines writing
    // different fields do not overwrite each other.
    private val _state = MutableStateFlow(VoiceDeskState())
    val state: StateFlow<VoiceDeskState> = _state.asStateFlow()

    // Role and content pairs for the backend chat; the list is never trimmed, and only the last 16
    // entries are sent each turn.
    private val history = mutableListOf<Pair<String, String>>()
    // Fixed for the session's life, as "app-" plus the first 12 characters of a random UUID, and
    // shared by the chat, speech and audit calls.
    private val callId = "app-${java.util.UUID.randomUUID().toString().take(12)}"
    // Read fresh each time, so a language the backend returns mid-turn changes the wording of
    // every later phrase in that same turn.
    private val hinglish get() = _state.value.lang in setOf("hi", "hinglish", "mr", "gu")
    // Once set it is never reset, so speech() keeps returning null for the rest of the session.
    private var naturalVoiceOff = false

    /** Natural-voice audio for [text]; null means use the device's own voice. */
    suspend fun speech(text: String): ByteArray? {
        // A blank text or an earlier notice returns at once, without a network call.
        if (naturalVoiceOff || text.isBlank()) return null
        // Any exception becomes null, which falls through to the device voice.
        return when (val tts = runCatching {
            client.voiceDeskTts(text, _state.value.lang, callId)
        }.getOrNull()) {
            is TtsResult.Audio -> tts.bytes
            is TtsResult.PhoneVoice -> {
                // Only a notice switches the natural voice off; a failed call does not.
                if (tts.notice != null) naturalVoiceOff = true
                null
            }
            null -> null
        }
    }

    /**
     * One turn. Handles the instant yes / no / correction flow locally,
     * sends everything else to the backend, and returns what to speak.
     */
    suspend fun ask(text: String): String {
        // Input is trimmed and capped at 600 characters; an empty result returns "" without
        // touching state or history.
        val said = text.trim().take(600)
        if (said.isEmpty()) return ""

        // ── Pending action ──────────────────────────────────────────────
        val current = _state.value
        val pending = current.draft
        if (pending != null) {
            // A second, different classifier judges the reply once the danger warning has been
            // spoken.
            when (if (current.warned) VoiceDesk.secondAnswerOf(said) else VoiceDesk.answerOf(said)) {
                VoiceDesk.Answer.YES -> {
                    add(true, said)
                    // Large-risk orders need a second yes after a spoken warning.
                    if (pending is VoiceDesk.Draft.Order && pending.confirmTwice && !current.warned) {
                        audit("yes1", pending, said)
                        val warning = VoiceDesk.dangerSpeech(pending, hinglish)
                        audit("warning", pending, warning)
                        _state.update { it.copy(warned = true) }
                        return say(warning)
                    }
                    audit(if (current.warned) "yes2" else "yes1", pending, said)
                    return confirm()
                }
                VoiceDesk.Answer.NO -> {
                    add(true, said)
                    audit("cancelled", pending, said)
                    _state.update { it.copy(draft = null, warned = false, verdict = null) }
                    return say(if (hinglish) "Theek hai, cancel kar diya." else "Okay, cancelled.")
                }
                // Any other reply drops the draft and falls through, so the sentence is sent to
                // the backend as a fresh request, such as a correction.
                VoiceDesk.Answer.OTHER -> _state.update { it.copy(draft = null, warned = false, verdict = null) }
            }
        }

        // ── Ask the backend ─────────────────────────────────────────────
        add(true, said)
        // Only turns that go to the backend add the user's words to history; yes and no replies
        // above reach only the screen lines.
        history.add("user" to said)
        // busy is cleared either by the update after the reply or in the catch block below.
        _state.update { it.copy(busy = true, error = null) }
        val snap = snapshot()

        return try {
            // No account gives an empty list, and a failed positions call also gives an empty list
            // instead of failing the turn.
            val positions = snap.account?.let { runCatching { client.openPositions(it.id) }.getOrDefault(emptyList()) }.orEmpty()
            val reply = client.voiceDeskChat(
                JSONObject()
                    .put("brand", "kavix")
                    .put("mode", "voice")
                    // Stable per call.
                    .put("call", callId)
                    .put(
                        "messages",
                        JSONArray(history.takeLast(16).map { (role, content) ->
                            JSONObject().put("role", role).put("content", content)
                        }),
                    )
                    .put("context", VoiceDesk.context(snap.account, snap.state, positions, snap.real, snap.tz))
                    .toString(),
            )

            // The "speak" field wins for the spoken answer; the fuller "reply" text is what goes
            // into history and on screen, falling back to the spoken answer when absent.
            val answer = reply.optString("speak").ifBlank { reply.optString("reply") }.trim()
            history.add("assistant" to reply.optString("reply", answer))
            reply.optString("lang").takeIf { it.isNotBlank() }?.let { lang ->
                _state.update { it.copy(lang = lang) }
            }
            add(false, reply.optString("reply", answer))

            val action = VoiceDesk.parseAction(reply)
            // An unlock parsed from this reply replaces the stored one; otherwise the previous
            // unlock state is kept.
            val unlock = VoiceDesk.parseUnlock(reply.optJSONObject("unlock"), now())
            _state.update {
                it.copy(
                    busy = false,
                    real = snap.real,
                    unlock = unlock ?: it.unlock,
                    notice = reply.optString("notice").takeIf { notice -> notice.isNotBlank() },
                )
            }

            // With no action the turn ends here and nothing is staged.
            if (action == null) return answer

            // Without an account, say why none can be used.
            snap.blocked?.takeIf { snap.account == null }?.let { (en, hi) ->
                _state.update { it.copy(draft = null) }
                // This refusal applies only when the snapshot has no account; the spoken reason is
                // appended after the backend's answer.
                return "$answer ${say(if (hinglish) hi else en)}"
            }

            // On a real account a stop may only move closer, never further away.
            if (snap.real) realRule(action)?.let { why ->
                _state.update { it.copy(draft = null) }
                // One widening change in a modify refuses the whole draft on a real account.
                return "$answer ${say(why)}"
            }

            // The plan check comes after the account and stop checks, so those refusals take
            // precedence.
            if (!snap.canTrade) {
                return "$answer ${say(
                    if (hinglish) "Trade lagane ke liye pehle KAVIX plan active kariye."
                    else "To trade from the call, activate a KAVIX plan first.",
                )}"
            }

            // ── Stage it. Nothing has been sent yet. ───────────────────
            _state.update { it.copy(draft = action, draftAt = now(), warned = false, verdict = null) }
            audit("draft", action, "")

            // New orders get the risk engine's verdict before they are confirmed.
            if (action is VoiceDesk.Draft.Order) {
                // engineNote() may drop the draft again; on a plain full-size approval it adds
                // nothing.
                return answer + engineNote(action, snap)
            }
            answer
        } catch (error: Exception) {
            // Any exception in the turn, including parsing, auditing or the risk call, ends here
            // with busy cleared and a generic spoken apology.
            _state.update { it.copy(busy = false, error = error.message ?: "KAVIX AI is not reachable right now") }
            if (hinglish) "Abhi connect nahi ho pa raha, ek minute baad try kariye." else "I can't reach KAVIX right now — please try again in a minute."
        }
    }

    /**
     * Asks the risk engine about a new order before the trader confirms it.
     * Returns the words to add to the answer, or "" when there is nothing to say.
     */
    private suspend fun engineNote(order: VoiceDesk.Draft.Order, snap: Snapshot): String {
        // With no account or no usable entry the draft stays staged without a verdict, and
        // confirm() then evaluates the first order itself.
        val account = snap.account ?: return ""
        val entry = entryOf(order, snap) ?: return ""
        val decision = runCatching {
            client.evaluate(
                tradingAccountId = account.id,
                symbol = order.symbol,
                side = order.side,
                entry = entry.toPlainString(),
                stop = order.stopLoss.toPlainString(),
                target = VoiceDesk.targetFor(order, entry).toPlainString(),
                source = "MANUAL",
                requestedQuantity = order.lots.toPlainString(),
            )
        }.getOrElse { error ->
            // Without a risk check the draft is dropped.
            _state.update { it.copy(draft = null, error = error.message) }
            return " " + say(
                if (hinglish) "Risk check abhi nahi ho paya, isliye order nahi banega."
                else "The risk check is not available right now, so I won't place it.",
            )
        }

        // Only APPROVED and REDUCED_SIZE keep the draft, and the stored verdict is reused by
        // confirm() for the first order.
        when (decision.status) {
            "APPROVED", "REDUCED_SIZE" -> {
                _state.update { it.copy(verdict = decision) }
                val reduced = decision.approvedQuantity
                return if (decision.status == "REDUCED_SIZE" && reduced != null) {
                    " " + say(
                        if (hinglish) "Dhyan dijiye, risk engine ne lot $reduced tak kam kiya hai — 'haan' bolenge to $reduced lagega."
                        else "Note: the risk engine reduced the size to $reduced lots — say yes to place $reduced.",
                    )
                } else ""
            }
            else -> {
                _state.update { it.copy(draft = null, verdict = decision) }
                // A missing or blank blocking detail falls back to the raw status string.
                val why = decision.blockingReason?.detail?.takeIf { it.isNotBlank() } ?: decision.status
                return " " + say(
                    if (hinglish) "Lekin KAVIX risk engine ne ye order mana kar diya: $why."
                    else "But the KAVIX risk engine refused this order: $why.",
                )
            }
        }
    }

    /** Refusal to speak when a real-account draft would widen a stop, else null. */
    private fun realRule(draft: VoiceDesk.Draft): String? {
        if (draft is VoiceDesk.Draft.Modify && draft.changes.any { VoiceDesk.widensStop(it) }) {
            return if (hinglish) "Real account pe stop loss door nahi karte — sirf paas ya break-even. Risk badhta hai."
            else "On a real account I only move a stop closer or to break-even, never further away — that would raise the risk."
        }
        return null
    }

    /**
     * Entry price for the draft, from the live quote. Falls back to the
     * order's own entry when there is no usable quote.
     */
    private fun entryOf(order: VoiceDesk.Draft.Order, snap: Snapshot): java.math.BigDecimal? {
        // A BUY prices at the ask and a SELL at the bid; with a quote of ("1.0850", "1.0852") a
        // BUY gets 1.0852.
        snap.quote(order.symbol)?.let { (bid, ask) ->
            val price = if (order.side == "BUY") ask else bid
            price.trim().toBigDecimalOrNull()?.let { return it }
        }
        // An unparseable or absent quote falls back to the order's own entry, which may itself be
        // null.
        return order.entry
    }

    /**
     * Runs the staged draft after the trader said yes and returns what to speak.
     * This is the only path that reaches the broker.
     */
    suspend fun confirm(): String {
        // The old value is kept because draftAt, verdict and unlock are read from it after the
        // draft is cleared.
        val value = _state.value
        val draft = value.draft ?: return ""
        // Clearing the draft first means a second confirm or tap arriving meanwhile finds no draft
        // and returns "".
        _state.update { it.copy(draft = null, busy = true, warned = false) }

        // A draft older than a minute is dropped; the price has moved since.
        if (now() - value.draftAt > VoiceDesk.DRAFT_TTL_MS) {
            _state.update { it.copy(busy = false, verdict = null) }
            return say(
                if (hinglish) "Ek minute se zyada ho gaya, price badal gaya hoga. Dobara boliye."
                else "That is more than a minute old and the price has moved. Please say it again.",
            )
        }

        val snap = snapshot()
        val account = snap.account ?: run {
            _state.update { it.copy(busy = false) }
            // Without a blocked reason from the snapshot, a default English and Hindi pair is
            // spoken.
            val why = snap.blocked ?: ("No trading account is set up for this login." to "Koi trading account nahi mila.")
            return say(if (hinglish) why.second else why.first)
        }

        // The unlock can have lapsed between draft and confirm.
        val unlock = value.unlock
        // A missing untilMs counts as 0, so the window is treated as closed; untilMs 5000 at now
        // 5000 also fails because the test is strictly greater.
        if (snap.real && unlock != null && unlock.required &&
            !(unlock.unlocked && (unlock.untilMs ?: 0L) > now())
        ) {
            _state.update { it.copy(unlock = unlock.copy(unlocked = false, untilMs = null), busy = false, verdict = null) }
            return say(
                if (hinglish) "Manual trading ka 30 minute ka time khatam ho gaya. Naya code mangaiye, phir trade dobara boliye."
                else "The 30-minute manual trading window has closed. Ask for a new code, then say the trade again.",
            )
        }

        var successes = 0
        // Defaults to 1 and is replaced by the order count, position count or change count of the
        // draft.
        var total = 1
        var detail = ""

        try {
            when (draft) {
                is VoiceDesk.Draft.Order -> {
                    total = draft.count
                    val shown = value.verdict
                    var placedPct = BigDecimal.ZERO
                    // Each of the count placements uses the same lots, stop and target, checked
                    // one at a time.
                    for (i in 0 until total) {
                        // The first order reuses the verdict shown with the draft; the rest are checked again.
                        val decision = if (i == 0 && shown != null) {
                            shown
                        } else {
                            // Without an entry price the loop stops, leaving the orders already
                            // placed counted.
                            val entry = entryOf(draft, snap) ?: break
                            client.evaluate(
                                tradingAccountId = account.id,
                                symbol = draft.symbol,
                                side = draft.side,
                                entry = entry.toPlainString(),
                                stop = draft.stopLoss.toPlainString(),
                                target = VoiceDesk.targetFor(draft, entry).toPlainString(),
                                source = "MANUAL",
                                requestedQuantity = draft.lots.toPlainString(),
                            )
                        }
                        // The first refusal stops all remaining orders and its reason becomes the
                        // spoken detail.
                        if (decision.status != "APPROVED" && decision.status != "REDUCED_SIZE") {
                            detail = decision.blockingReason?.detail ?: decision.status
                            break
                        }
                        // On a real account the summed risk of singly confirmed orders stays within the limit.
                        if (snap.real && !draft.confirmTwice) {
                            // Worked case with a limit of 1 and 0.4 per order: 0.4 and 0.8 are
                            // placed, and the third would reach 1.2, so it stops; a missing
                            // riskPct also stops the loop.
                            val pct = decision.riskPct?.trim()?.toBigDecimalOrNull()
                            if (pct == null || placedPct.add(pct) > VoiceDesk.REAL_TOTAL_RISK_PCT) {
                                detail = if (hinglish) "1% kul risk ki limit" else "the 1% total risk limit"
                                break
                            }
                            placedPct = placedPct.add(pct)
                        }
                        // An exception here jumps to the outer catch, ending the loop while
                        // keeping the successes counted so far.
                        val fill = client.placeApprovedOrder(
                            account.id,
                            decision.id,
                            draft.symbol,
                            draft.side,
                            draft.stopLoss.toPlainString(),
                            draft.takeProfit?.toPlainString(),
                        )
                        successes++
                        detail = "${fill.filledQuantity} at ${fill.averageFillPrice ?: "market"}"
                    }
                }

                is VoiceDesk.Draft.Close -> {
                    total = draft.positionIds.size
                    for (id in draft.positionIds) {
                        // Each close is tried independently; the last failure message is the one
                        // kept.
                        runCatching { client.closePosition(id, "Trader closed the position by voice (KAVIX AI call, Android)") }
                            .onSuccess { successes++ }
                            .onFailure { detail = it.message ?: "refused" }
                    }
                }

                is VoiceDesk.Draft.Modify -> {
                    total = draft.changes.size
                    for (change in draft.changes) {
                        // Removing a take-profit cannot be done from the app yet.
                        if (change.takeProfit == null && change.oldTakeProfit != null &&
                            change.stopLoss == change.oldStopLoss
                        ) {
                            detail = if (hinglish) "target hatana app se abhi nahi hota"
                            else "removing a take profit is not available from the app yet"
                            continue
                        }
                        runCatching {
                            client.updateProtection(
                                change.positionId,
                                change.stopLoss?.toPlainString(),
                                change.takeProfit?.toPlainString(),
                            )
                        }
                            .onSuccess { successes++ }
                            .onFailure { detail = it.message ?: "refused" }
                    }
                }
            }
        } catch (error: Exception) {
            // Reached by throws from evaluate or placeApprovedOrder; closes and modifies catch
            // their own failures.
            detail = error.message ?: "trading temporarily unavailable"
        }

        _state.update { it.copy(busy = false, verdict = null) }
        // onTraded runs once per confirm when anything succeeded, even if only part of the draft
        // went through.
        if (successes > 0) onTraded()

        audit(if (successes > 0) "done" else "failed", draft, "$successes/$total $detail")
        val result = VoiceDesk.resultSpeech(
            draft,
            successes,
            total,
            if (successes == total && draft !is VoiceDesk.Draft.Order) "" else detail,
            hinglish,
        )
        return say(result)
    }

    /** Refresh the unlock state shown on the screen. */
    suspend fun refreshUnlock() {
        // Demo accounts skip the call; on real accounts an unlock that is not required is stored
        // as null.
        val real = snapshot().real
        if (!real) return
        // A failed status call leaves the state unchanged.
        runCatching { client.tradeUnlockStatus() }.onSuccess { s ->
            _state.update {
                it.copy(unlock = VoiceDesk.parseUnlock(s, now())?.takeIf { unlock -> unlock.required }, real = true)
            }
        }
    }

    /** Owner asked for a code. */
    suspend fun sendCode() {
        _state.update { it.copy(codeError = null) }
        // A blank "to" field in the response is shown as "your e-mail".
        runCatching { client.tradeUnlockSend(_state.value.lang) }
            .onSuccess { s -> _state.update { it.copy(codeSentTo = s.optString("to").ifBlank { "your e-mail" }) } }
            .onFailure { error -> _state.update { it.copy(codeError = error.message ?: "Could not send the code") } }
    }

    /** The owner typed a code. Wrong or expired comes back as an error. */
    suspend fun verifyCode(code: String): String {
        _state.update { it.copy(codeError = null) }
        // On success "required" is forced true before parsing, and the minutes spoken default to
        // 30 when the parsed unlock is null or has none; a failure returns "" and sets codeError.
        return runCatching { client.tradeUnlockVerify(code) }
            .fold(
                onSuccess = { s ->
                    val unlock = VoiceDesk.parseUnlock(s.put("required", true), now())
                    _state.update { it.copy(unlock = unlock, codeSentTo = null) }
                    val minutes = unlock?.minutes ?: 30
                    say(
                        if (hinglish)
                            "Code sahi hai. Agle $minutes minute manual trading khuli hai — yeh aapka apna faisla aur risk hai, main sirf assistant hoon. Ab trade boliye."
                        else
                            "Code accepted. Manual trading is open for the next $minutes minutes — it's your own decision and risk, I'm only your assistant. Say the trade now.",
                    )
                },
                onFailure = { error ->
                    _state.update { it.copy(codeError = error.message ?: "Wrong code") }
                    ""
                },
            )
    }

    /** Close the trading window on purpose, without waiting for the timer. */
    suspend fun lock() {
        // The local unlock is closed whatever the server call returns.
        runCatching { client.tradeUnlockLock() }
        _state.update {
            it.copy(
                unlock = it.unlock?.copy(unlocked = false, untilMs = null),
                // A staged real-money order is dropped rather than left armed.
                draft = if (it.real) null else it.draft,
            )
        }
        add(false, if (hinglish) "Manual trading band kar di. Autopilot apna kaam karta rahega." else "Manual voice trading is locked. Autopilot keeps running.")
    }

    /** The on-screen confirm button says "yes" for the trader. */
    suspend fun tapConfirm(): String = ask("yes")
    // Unlike a spoken no, this writes no audit entry and adds nothing to history.
    fun cancel() {
        _state.update { it.copy(draft = null, warned = false, verdict = null) }
        add(false, if (hinglish) "Theek hai, cancel kar diya." else "Okay, cancelled.")
    }

    // Exceptions from voiceAudit are not caught here, so they reach whichever caller invoked
    // audit().
    private suspend fun audit(step: String, draft: VoiceDesk.Draft?, text: String) {
        // An order summary reads, for example, "BUY EURUSD 3 × 0.10 lot SL 1.0800 risk 0.5%".
        val summary = when (draft) {
            is VoiceDesk.Draft.Order -> "${draft.side} ${draft.symbol} ${if (draft.count > 1) "${draft.count} × " else ""}${draft.lots.toPlainString()} lot SL ${draft.stopLoss.toPlainString()}${draft.riskPct?.let { " risk ${it}%" } ?: ""}"
            is VoiceDesk.Draft.Modify -> "modify ${draft.symbol} ${draft.changes.size} position(s)"
            is VoiceDesk.Draft.Close -> "close ${draft.positionIds.size} position(s)"
            null -> ""
        }
        client.voiceAudit(callId, step, "$summary — $text")
    }

    // Putting the text in history as well as on screen lets the backend see it on the next turn.
    private fun say(text: String): String {
        add(false, text)
        history.add("assistant" to text)
        return text
    }

    private fun add(user: Boolean, text: String) {
        // Only the newest 40 lines are kept; older ones drop off the front.
        _state.update { it.copy(lines = (it.lines + VoiceLine(user, text)).takeLast(40)) }
    }
}
