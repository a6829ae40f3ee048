/*
 * Covers the pure rules of the support chat in SupportChat. These include redacting secrets,
 * answering some messages on the phone, choosing reply and speech languages, and trimming history
 * and ticket text. They also cover reading usage limits and voice replies, and merging
 * support-team replies into the chat. msg builds every message with one fixed timestamp, so only
 * id, role and text vary.
 */
package com.sellatia.trader.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportChatTest {

    private fun msg(id: String, role: ChatRole, text: String) = ChatMessage(id, role, text, "2026-01-01T00:00:00Z")

    @Test
    fun secretsAreRedactedAndTheQuestionCut() {
        // Redaction ignores case and swallows a keyword together with its value. OTP is 1 and
        // Password 2 each become one marker, and a bare password is replaced too.
        assertEquals("my [redacted] and [redacted] but [redacted] and", SupportChat.redact("my OTP is 1 and Password 2 but password and"))
        // cleanQuestion cuts a 900-character question to exactly QUESTION_MAX.
        assertEquals(SupportChat.QUESTION_MAX, SupportChat.cleanQuestion("x".repeat(900)).length)
        assertTrue(SupportChat.isSensitive(" My PASSWORD? "))
    }

    @Test
    fun somethingsAreAnsweredOnThePhoneAndNeverSpendATurn() {
        // A stop request is answered on the phone, but the password warning comes first when a
        // code is also typed. The second argument chooses the wording language.
        assertTrue(SupportChat.localAnswer("stop trading, my otp is 4", "en")!!.startsWith("Never type your MT5 password"))
        assertTrue(SupportChat.localAnswer("Please PAUSE now", "hi")!!.startsWith("Trading pause ya Emergency stop"))
        assertNull(SupportChat.localAnswer("which skills do I need", "en"))
        assertTrue(SupportChat.wantsTeam("let me talk to a human"))
        // wantsTeam matches whole words, so teammate does not count.
        assertFalse(SupportChat.wantsTeam("my teammate said"))
    }

    @Test
    fun replyLanguageRanksKannadaThenChoiceThenHinglish() {
        // Kannada script beats the chosen language, Hinglish words switch an English choice to hi,
        // and plain English keeps the choice.
        assertEquals("kn", SupportChat.replyLanguage("ಹಲೋ trade", "hi"))
        assertEquals("hi", SupportChat.replyLanguage("why no trade", "hi"))
        assertEquals("hi", SupportChat.replyLanguage("mera trade kyu band hai", "en"))
        assertEquals("en", SupportChat.replyLanguage("why no trade", "en"))
        // Devanagari text is spoken in hi whatever the choice; otherwise the chosen language is
        // used.
        assertEquals("hi", SupportChat.speakLanguage("नमस्ते", "kn"))
        assertEquals("kn", SupportChat.speakLanguage("hello", "kn"))
        assertEquals("hi-IN", SupportChat.speechLocale("hi"))
    }

    @Test
    fun historyAndTicketsCarryOnlyRecentRedactedTurns() {
        // The fixture mixes the welcome, a system note and a team message with ten alternating
        // user and AI turns of over 700 characters each, then a blank user message.
        val chat = listOf(msg(SupportChat.WELCOME_ID, ChatRole.AI, "Welcome"), msg("s", ChatRole.SYSTEM, "note"), msg("t", ChatRole.TEAM, "team")) +
            (1..10).map { msg("u$it", if (it % 2 == 1) ChatRole.USER else ChatRole.AI, "turn $it token " + "y".repeat(700)) } + msg("b", ChatRole.USER, " ")
        val h = SupportChat.history(chat)
        // history keeps the last HISTORY_TURNS user and AI turns, here turns 3 to 10. It skips the
        // welcome, system, team and blank messages, redacts token and cuts each text to
        // HISTORY_TEXT_MAX.
        assertEquals(SupportChat.HISTORY_TURNS, h.size)
        assertEquals("user" to "turn 3 [redacted] ", h.first().first to h.first().second.take(18))
        assertTrue(h.all { it.second.length <= SupportChat.HISTORY_TEXT_MAX } && h.last().first == "assistant")
        val body = SupportChat.ticketBody(" help ", chat)
        // The ticket body is the trimmed subject, a fixed line, then redacted trader turns without
        // the welcome, capped at TICKET_BODY_MAX.
        assertTrue(body.startsWith("help\n\nOpened from the KAVIX AI Support chat.\n\nTrader: turn 1 [redacted]"))
        assertFalse(body.contains("Welcome") || body.contains("token"))
        assertEquals(SupportChat.TICKET_BODY_MAX, SupportChat.ticketBody("n".repeat(5_000), chat).length)
    }

    @Test
    fun usageLimitsSpeakTheServersWordsOrTheFallback() {
        // error.message is read from 429 and 402 bodies, non-JSON falls back to
        // CHAT_LIMIT_DEFAULT, and other statuses give null.
        assertEquals("Come back tomorrow", SupportChat.limitMessage(429, """{"error":{"message":"Come back tomorrow"}}"""))
        assertEquals(SupportChat.CHAT_LIMIT_DEFAULT, SupportChat.limitMessage(402, "<html>"))
        assertNull(SupportChat.limitMessage(500, null))
        // Limits need the paid flag, and a blank planCode becomes null.
        assertNull(SupportChat.parseLimits(JSONObject("""{"chat":{"limit":5}}""")))
        val limits = SupportChat.parseLimits(JSONObject("""{"paid":true,"planCode":"","chat":{"limit":20,"used":16},"voice":{"enabled":true,"limit":3,"used":5}}"""))!!
        assertNull(limits.planCode)
        // Left counts are limit minus used, floored at zero: 20 − 16 = 4, and 3 − 5 gives 0. The
        // line is null when no chat turn is used and voice is off.
        assertEquals("4 AI answers left today · Natural voice: 0 of 3 left today", SupportChat.limitsLine(limits))
        assertNull(SupportChat.limitsLine(limits.copy(chatUsed = 0, voiceEnabled = false)))
        // Audio is accepted only with an audio content type. Other bodies fall back to the phone
        // voice, with VOICE_LIMIT_DEFAULT as the reason on 429.
        assertTrue(SupportChat.ttsOutcome(200, "audio/mpeg", byteArrayOf(1)) is TtsResult.Audio)
        assertEquals(TtsResult.PhoneVoice(null), SupportChat.ttsOutcome(200, "text/html", byteArrayOf(1)))
        assertEquals(TtsResult.PhoneVoice(SupportChat.VOICE_LIMIT_DEFAULT), SupportChat.ttsOutcome(429, null, ByteArray(0)))
    }

    @Test
    fun teamRepliesAreFoldedInOnceAndAClosedTicketHandsBackToTheAi() {
        fun ticket(status: String, vararg m: SupportMessage) = SupportTicket("t1", "KX-1", "s", "OTHER", "NORMAL", status, null, "", m.size, m.toList())
        val mine = SupportMessage("m1", false, "hello", "1")
        val reply = SupportMessage("m2", true, "Hi, Dana here", "2")
        // Only team replies become TEAM messages, with id team- plus the message id; the trader's
        // own message is not copied.
        val first = SupportChat.mergeThread(emptyList(), emptySet(), ticket("PENDING_CUSTOMER", mine, reply))
        assertEquals(listOf(ChatMessage("team-m2", ChatRole.TEAM, "Hi, Dana here", "2")), first.messages)
        assertEquals(1, first.fresh); assertFalse(first.backToAi)
        // A RESOLVED ticket adds one closed-t1 note and sets backToAi. Merging again adds nothing
        // because seen already holds both ids.
        val again = SupportChat.mergeThread(first.messages, first.seen, ticket("RESOLVED", mine, reply))
        val twice = SupportChat.mergeThread(again.messages, again.seen, ticket("RESOLVED", mine, reply))
        assertTrue(again.backToAi)
        assertEquals(0, twice.fresh)
        assertEquals(listOf("team-m2", "closed-t1"), twice.messages.map { it.id })
        // Null and lowercase statuses are not writable.
        assertFalse(SupportChat.isWritable(null) || SupportChat.isWritable("open"))
    }
}
