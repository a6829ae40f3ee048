package com.sellatia.trader.data

import java.time.Instant
import org.json.JSONObject

/**
 * Pure logic of the customer-help chat: what the assistant answers locally, when the
 * customer asks for a person, the Hinglish/Kannada reply rules, the redaction of secrets,
 * usage limits and folding the team's ticket replies into the chat. It makes no network
 * calls.
 */
object SupportChat {
    const val QUESTION_MAX = 500
    const val HISTORY_TURNS = 8
    const val HISTORY_TEXT_MAX = 600
    const val TTS_TEXT_MAX = 600
    const val TICKET_BODY_MAX = 4000

    const val WELCOME_ID = "welcome"

    // An MT5 password, OTP or private key is scrubbed from anything the chat stores or
    // opens as a ticket, not just the typed question: the word, and its value where one follows
    // "is", ":" or "=", or is a word with a digit ("otp 482913").
    private val SENSITIVE_WORDS = Regex(
        "(password|secret|token|otp|private key|api key)(\\s*(?::|=|\\bis\\b)\\s*\\S+|\\s+(?=\\S*\\d)\\S+)?",
        RegexOption.IGNORE_CASE
    )
    /**
     * No IGNORE_CASE here because every caller matches against lowercased text, and the same holds
     * for TRADING_CONTROL and TEAM_WORDS.
     */
    private val SENSITIVE_QUESTION = Regex("password|secret|token|otp|private key")
    private val TRADING_CONTROL = Regex("\\b(pause|kill|stop trading)\\b")
    // Triggers the in-app "Talk to KAVIX team" path.
    private val TEAM_WORDS =
        Regex("\\b(human|agent|person|team|ticket|real support|baat karni|insaan)\\b")
    private val KANNADA = Regex("[\u0C80-\u0CFF]")
    private val DEVANAGARI = Regex("[\u0900-\u097F]")
    private val HINGLISH =
        Regex("[\u0900-\u097F]|\\b(kyu|kyon|kaise|mera|meri|mere|hai|batao|kahan|juda|judi|trade nahi|broker connected)\\b",
            RegexOption.IGNORE_CASE)

    /** Only open tickets accept a message from the customer. */
    val WRITABLE = setOf("OPEN", "PENDING_AGENT", "PENDING_CUSTOMER")
    /**
     * A null status is never writable.
     */
    fun isWritable(status: String?) = status in WRITABLE

    /** The question to send: redacted and cut to the question limit. */
    fun cleanQuestion(value: String): String = redact(value).take(QUESTION_MAX)

    /** Strip anything that must not be stored, sent to a model or opened as a ticket. */
    fun redact(value: String): String = value.replace(SENSITIVE_WORDS, "[redacted]")

    /** True for the things the assistant will not discuss. */
    fun isSensitive(raw: String): Boolean {
        val lower = raw.trim().lowercase()
        return SENSITIVE_QUESTION.containsMatchIn(lower)
    }

    /** True when the customer explicitly wants a person behind the desk. */
    fun wantsTeam(raw: String): Boolean {
        val lower = raw.trim().lowercase()
        return TEAM_WORDS.containsMatchIn(lower)
    }

    /** The language the reply must be in: Kannada > Hindi > English, with Hinglish reading as Hindi. */
    fun replyLanguage(question: String, chosen: String): String = when {
        // Order matters. Kannada script in the question beats any choice, and an explicit hi or kn
        // choice beats Hinglish detection, so Hinglish only turns an "en" choice into "hi", e.g.
        // "mera trade kyu" with "en" gives "hi".
        KANNADA.containsMatchIn(question) -> "kn"
        chosen == "kn" -> "kn"
        chosen == "hi" -> "hi"
        HINGLISH.containsMatchIn(question) -> "hi"
        else -> "en"
    }

    /** The BCP-47 speech locale for a reply language. */
    fun speechLocale(language: String): String = when (language) {
        "hi" -> "hi-IN"
        "kn" -> "kn-IN"
        else -> "en-IN"
    }

    /**
     * Which language to speak the reply in. A Kannada (or Devanagari) reply is read in
     * that script whatever the UI language is; an English reply follows the user's
     * explicit choice so a Hindi/Kannada speaker keeps the comfortable voice.
     */
    fun speakLanguage(text: String, chosen: String): String = when {
        // The reply's script wins over the choice, so a Devanagari reply is spoken as "hi" even
        // when "kn" was chosen.
        KANNADA.containsMatchIn(text) -> "kn"
        DEVANAGARI.containsMatchIn(text) -> "hi"
        chosen == "hi" || chosen == "kn" -> chosen
        else -> "en"
    }

    /**
     * Answers that must not spend the cloud turn, in the given language. Returns null
     * whenever a question should go to the assistant.
     */
    fun localAnswer(raw: String, language: String): String? {
        val lower = raw.trim().lowercase()
        return when {
            // The sensitive check runs first, so "stop trading, my otp is" gets the password
            // warning, not the trading-control answer.
            SENSITIVE_QUESTION.containsMatchIn(lower) -> say(
                language,
                "Never type your MT5 password, OTP or private key in this chat. KAVIX never stores " +
                    "or displays MT5 passwords.",
                "Apna MT5 password, OTP ya private key kabhi chat mein na likhein. KAVIX kabhi MT5 " +
                    "password store ya display nahi karta.",
                "ನಿಮ್ಮ MT5 ಪಾಸ್‌ವರ್ಡ್, OTP ಅಥವಾ ಪ್ರೈವೇಟ್ ಕೀ ಅನ್ನು ಚಾಟ್‌ನಲ್ಲಿ ಎಂದಿಗೂ ಬರೆಯಬೇಡಿ."
            )
            TRADING_CONTROL.containsMatchIn(lower) -> say(
                language,
                "Use the Pause or Emergency stop controls on the Autopilot page. Chat cannot change " +
                    "trading state.",
                "Trading pause ya Emergency stop ke liye Autopilot page ke controls use karein. " +
                    "Chat trading state nahi badal sakta.",
                "ಟ್ರೇಡಿಂಗ್ ನಿಲ್ಲಿಸಲು Autopilot ಪುಟದ Pause ಅಥವಾ Emergency stop ಬಳಸಿ. ಚಾಟ್ ಟ್ರೇಡಿಂಗ್ " +
                    "ಸ್ಥಿತಿಯನ್ನು ಬದಲಾಯಿಸುವುದಿಲ್ಲ."
            )
            else -> null
        }
    }

    /** The reply when live account data is unavailable. */
    fun unavailable(language: String): String = say(
        language,
        "Live account data is currently unavailable.",
        "Live account data abhi available nahi hai.",
        "ಲೈವ್ ಖಾತೆ ಡೇಟಾ ಸದ್ಯಕ್ಕೆ ಲಭ್ಯವಿಲ್ಲ."
    )

    private fun say(language: String, en: String, hi: String, kn: String): String = when (language) {
        "hi" -> hi
        "kn" -> kn
        else -> en
    }

    /** Recent turns to send as context — the last few, never the seeded welcome, redacted. */
    fun history(messages: List<ChatMessage>): List<Pair<String, String>> {
        // System and team messages, the welcome and blank turns never reach the model.
        val usable = messages.filter {
            (it.role == ChatRole.USER || it.role == ChatRole.AI) &&
                it.id != WELCOME_ID && it.text.isNotBlank()
        }
        // The last eight turns are kept, each cut to 600 chars after redaction, so context stays
        // within 4800 chars.
        return usable.takeLast(HISTORY_TURNS).map {
            val role = if (it.role == ChatRole.USER) "user" else "assistant"
            role to redact(it.text).take(HISTORY_TEXT_MAX)
        }
    }

    /** The transcript a ticket opens with — the last user and AI turns, redacted. */
    fun transcript(messages: List<ChatMessage>): String {
        val lines = messages
            .filter { (it.role == ChatRole.USER || it.role == ChatRole.AI) && it.id != WELCOME_ID && it.text.isNotBlank() }
            .takeLast(12)
            .map { (if (it.role == ChatRole.USER) "Trader" else "KAVIX AI") + ": " + redact(it.text) }
        // The cap of 3900 leaves room under TICKET_BODY_MAX for a typed note, and take keeps the
        // start, so an overlong transcript loses its newest turns.
        return ("Opened from the KAVIX AI Support chat.\n\n" + lines.joinToString("\n\n")).take(3900)
    }

    /** The ticket body — a typed message plus the transcript. */
    fun ticketBody(note: String?, messages: List<ChatMessage>): String {
        val transcript = transcript(messages)
        // The note comes first and the whole body is cut to TICKET_BODY_MAX, so a long note can
        // push part of the transcript out.
        val body = if (note.isNullOrBlank()) transcript else note.trim() + "\n\n" + transcript
        return body.take(TICKET_BODY_MAX)
    }

    /** Ticket copy the chat writes on the trader's behalf. */
    const val TICKET_SUBJECT = "KAVIX AI Support chat"
    const val TICKET_CATEGORY = "OTHER"
    const val TICKET_PRIORITY = "NORMAL"

    /** Shown while connecting to the KAVIX team. */
    const val CONNECTING = "Connecting you to the KAVIX team…"

    /** The card badge once a human has joined the thread. */
    const val TEAM_BADGE = "KAVIX Team · human"

    // ─── Today's usage caps ────────────────────────────────────────────────────────

    const val CHAT_LIMIT_DEFAULT = "Today's KAVIX AI limit is used. It resets at midnight IST."
    const val VOICE_LIMIT_DEFAULT =
        "Today's natural-voice replies are used. Your phone voice reads the answers now."

    /**
     * What to say when today's limit has run out (HTTP 429/402): the server's error
     * message when it sends one, otherwise the fallback. Null for any other status.
     */
    fun limitMessage(status: Int, body: String?, fallback: String = CHAT_LIMIT_DEFAULT): String? {
        // Only 429 and 402 mean a used-up limit; every other status gives null.
        if (status != 429 && status != 402) return null
        // Malformed JSON is swallowed. A missing message comes back blank from optString and falls
        // through to the fallback.
        val fromServer = body?.let { text ->
            runCatching { JSONObject(text).optJSONObject("error")?.optString("message") }.getOrNull()
        }
        return fromServer?.takeIf { it.isNotBlank() } ?: fallback
    }

    /** Reads the server usage snapshot, or null when the payload is not what we know. */
    fun parseLimits(body: JSONObject?): SupportLimits? {
        // Both the chat and voice objects are required. Missing either yields null, which hides
        // the usage line.
        body ?: return null
        val chat = body.optJSONObject("chat") ?: return null
        val voice = body.optJSONObject("voice") ?: return null
        return SupportLimits(
            paid = body.optBoolean("paid", false),
            planCode = if (body.has("planCode") && !body.isNull("planCode"))
                body.optString("planCode").takeIf { it.isNotBlank() } else null,
            chatLimit = chat.optInt("limit", 0),
            chatUsed = chat.optInt("used", 0),
            voiceEnabled = voice.optBoolean("enabled", false),
            voiceLimit = voice.optInt("limit", 0),
            voiceUsed = voice.optInt("used", 0),
        )
    }

    /** The usage line shown under the chat header, or null while there is nothing to show. */
    fun limitsLine(limits: SupportLimits?): String? {
        limits ?: return null
        val parts = listOfNotNull(
            if (limits.chatLimit - limits.chatUsed <= 5) "${limits.chatLeft} AI answers left today" else null,
            if (limits.voiceEnabled) "Natural voice: ${limits.voiceLeft} of ${limits.voiceLimit} left today" else null,
        )
        val line = parts.joinToString(" · ")
        // An empty line becomes null so the header shows nothing.
        return if (line.isNotEmpty()) line else null
    }

    /**
     * Resolves a text-to-speech reply — an audio body plays the natural voice, and
     * anything else hands the text to the phone's built-in voice. A 429 carries a
     * trader-facing explanation rather than an error message.
     */
    fun ttsOutcome(status: Int, contentType: String?, bytes: ByteArray): TtsResult {
        // A 2xx reply that is not audio, or is empty, still falls back to the phone voice, with no
        // message.
        if (status in 200..299 && (contentType ?: "").startsWith("audio/") && bytes.isNotEmpty()) {
            return TtsResult.Audio(bytes)
        }
        val message = if (status == 429)
            // The error body is read as UTF-8 JSON text.
            limitMessage(429, bytes.toString(Charsets.UTF_8), VOICE_LIMIT_DEFAULT)
        else null
        return TtsResult.PhoneVoice(message)
    }

    // ─── Human escalation (Talk to KAVIX team) ──────────────────────────────────────

    const val TEAM_INTRO =
        "You’re connected to the KAVIX team. Write here as usual — a person replies in this chat " +
            "and you also get an email. Switch back to KAVIX AI any time."
    const val TEAM_MESSAGE_MAX = 4000
    const val TEAM_NOT_DELIVERED = "That message did not reach the team. Please send it again."
    const val TEAM_UNREACHABLE =
        "Could not reach the KAVIX team just now. Please try again, or open the Support desk."

    /**
     * Folds a fetched ticket thread into the chat. Only unseen agent replies are added,
     * so polling twice never duplicates the team's words; a closed ticket adds one
     * system note and hands the chat back to the AI.
     */
    fun mergeThread(
        messages: List<ChatMessage>,
        seen: Set<String>,
        thread: SupportTicket,
    ): ThreadMerge {
        val unseen = thread.messages.filter { it.fromAgent && it.id !in seen }
        var next = messages + unseen.map {
            // The "team-" prefix keeps agent ids apart from the chat's own message ids.
            ChatMessage("team-${it.id}", ChatRole.TEAM, it.body, it.createdAt)
        }
        // Any status outside WRITABLE counts as closed, including an unknown one.
        val closed = !isWritable(thread.status)
        if (closed) {
            val id = "closed-${thread.id}"
            // The id is fixed per ticket, so repeated polls of a closed ticket add the note only
            // once.
            if (next.none { it.id == id }) {
                val closing = "The KAVIX team marked ticket ${thread.reference} as " +
                    "${thread.status.lowercase()}. KAVIX AI is back; say the word to reach " +
                    "the team again."
                // The note carries the phone's clock, not a server time.
                next = next + ChatMessage(id, ChatRole.SYSTEM, closing, nowIso())
            }
        }
        return ThreadMerge(
            messages = next,
            seen = seen + thread.messages.map { it.id },
            status = thread.status,
            backToAi = closed,
            fresh = unseen.size,
        )
    }

    /** The status line shown once a ticket opens. */
    fun ticketOpened(reference: String): String =
        "Ticket $reference opened. You’re connected to the KAVIX team. Write here as usual — " +
            "a person replies in this chat and you also get an email. Switch back to KAVIX AI " +
            "any time."

    /**
     * Poll interval for the ticket thread: 6 seconds.
     */
    const val POLL_MS = 6_000L

    /**
     * ISO-8601 in UTC with a trailing Z.
     */
    internal fun nowIso(): String = Instant.now().toString()

    /** The outcome of folding a fetched thread into the chat. */
    data class ThreadMerge(
        val messages: List<ChatMessage>,
        val seen: Set<String>,
        val status: String,
        val backToAi: Boolean,
        val fresh: Int,
    )
}
