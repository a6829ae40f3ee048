package com.sellatia.trader.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backend client over the injected [HttpTransport].
 */
class KavixBackendClient(internal val transport: HttpTransport) {

    /** Outcome of a single bearer refresh. */
    internal enum class Refresh {
        DONE,
        REJECTED,
        UNAVAILABLE
    }

    /**
     * Any language other than "hi" or "kn" is sent as "en", and the question is cut to 500
     * characters.
     */
    private fun agentBody(
        question: String,
        accountId: String?,
        language: String,
        history: List<Pair<String, String>>,
    ): String = JSONObject()
        .put("question", question.take(500))
        .put("language", if (language == "hi" || language == "kn") language else "en")
        .put(
            "history",
            JSONArray().apply {
                // Keeps the most recent ten turns. With 14 entries, those at indexes 4 through 13
                // are sent, each text cut to 600 characters.
                history.takeLast(10).forEach { (role, text) ->
                    put(JSONObject().put("role", role).put("text", text.take(600)))
                }
            },
        )
        .apply { if (accountId != null) put("accountId", accountId) }
        .toString()

    /**
     * Streams one public chat turn from `POST /support/agent/chat/stream`. A 401
     * refreshes the bearer once and retries. Returns null on any hard failure.
     */
    suspend fun streamAgent(
        question: String,
        accountId: String?,
        language: String,
        history: List<Pair<String, String>>,
        onDelta: (String) -> Unit,
    ): AgentReply? = withContext(Dispatchers.IO) {
        val path = "/support/agent/chat/stream"
        val body = agentBody(question, accountId, language, history)
        val sink = StreamedAnswer(onDelta)
        val parser = SseParser()
        suspend fun attempt(): StreamResponse? {
            return try {
                transport.stream(
                    "POST",
                    url(path),
                    requestHeaders("POST", path, body, authenticated = true, idempotent = false),
                    body,
                ) { line ->
                    parser.feed(line + "\n").forEach { sink.accept(it) }
                }
            } catch (_: ClientError.Offline) {
                // Only Offline becomes null; any other error thrown by the transport propagates to
                // the caller.
                null
            }
        }

        var response = attempt() ?: return@withContext null
        if (response.status == 401) {
            // Only a successful refresh earns the single retry. REJECTED and UNAVAILABLE both end
            // the turn with null, and a second 401 is not refreshed again.
            if (refreshOnce() != Refresh.DONE) return@withContext null
            response = attempt() ?: return@withContext null
        }
        // The limit check runs before the 2xx check, so a capped request returns Limited with its
        // message instead of a bare null.
        SupportChat.limitMessage(response.status, response.errorBody)?.let {
            return@withContext AgentReply.Limited(it)
        }
        if (response.status !in 200..299) return@withContext null
        // A 2xx reply that is not an event stream is treated as a hard failure, even if some lines
        // were already fed to the sink.
        if (!response.contentType.orEmpty().contains("text/event-stream")) return@withContext null
        // Events still held by the parser after the last line are delivered only once status and
        // content type have passed.
        parser.finish().forEach { sink.accept(it) }
        sink.result()
    }

    /** Live caps for the panel. */
    suspend fun supportLimits(): SupportLimits? = runCatching {
        // A failed request and a failed parse both yield null.
        SupportChat.parseLimits(send("GET", "/support/limits"))
    }.getOrNull()

    /** Synthesises speech for a short agent reply. */
    suspend fun supportTts(text: String, language: String): TtsResult = withContext(Dispatchers.IO) {
        supportTtsRequest(text, language)
    }

    /** Text-to-speech through the voice desk. */
    suspend fun voiceDeskTts(text: String, lang: String, call: String): TtsResult =
        withContext(Dispatchers.IO) { voiceDeskTtsRequest(call, lang, text) }

    /** Posts a chat request to the voice desk. */
    suspend fun voiceDeskChat(body: String): JSONObject =
        voiceDesk("POST", "/api/ai/chat", body)

    /** Call-lifecycle audit pings: fire-and-forget, their result is never read. */
    suspend fun voiceAudit(call: String, step: String, text: String) {
        runCatching {
            val body = JSONObject()
                .put("brand", "kavix")
                .put("call", call)
                .put("step", step)
                .put("text", text.take(600))
                .toString()
            voiceDesk("POST", "/api/ai/voice-audit", body)
        }
    }

    /** The trade-unlock gate. Status is a GET; the others are POSTs. */
    suspend fun tradeUnlockStatus(): JSONObject =
        voiceDesk("GET", "/api/ai/trade-unlock?brand=kavix", null)

    suspend fun tradeUnlockSend(lang: String): JSONObject =
        voiceDesk(
            "POST",
            "/api/ai/trade-unlock/send",
            JSONObject().put("brand", "kavix").put("lang", lang).toString(),
        )

    suspend fun tradeUnlockVerify(code: String): JSONObject =
        voiceDesk(
            "POST",
            "/api/ai/trade-unlock/verify",
            JSONObject().put("brand", "kavix").put("code", code.trim()).toString(),
        )

    suspend fun tradeUnlockLock(): JSONObject =
        voiceDesk("POST", "/api/ai/trade-unlock/lock", JSONObject().put("brand", "kavix").toString())

    private suspend fun voiceDesk(method: String, path: String, body: String?): JSONObject =
        withContext(Dispatchers.IO) { voiceDeskRequest(path, method, body) }

    /**
     * Best-effort audit record of a completed turn; a failed send is swallowed.
     */
    suspend fun auditAgent(
        accountId: String?,
        question: String,
        answer: String?,
        dataStale: Boolean,
    ) {
        // An answer that is blank after cleaning is sent as "-".
        val body = JSONObject()
            .put("question", question.take(500))
            .put("answer", SupportChat.cleanQuestion(answer).take(2000).ifBlank { "-" })
            .put("dataStale", dataStale)
            .apply { if (accountId != null) put("accountId", accountId) }
            .toString()
        runCatching { send("POST", "/support/agent/audit", body) }
    }

    companion object {
        // Bounded refresh-token rotation cache: spent -> replacement tokens.
        private const val ROTATION_CACHE_CAPACITY = 8

        private fun recordRotation(spent: String, access: String, refresh: String) {
            // At capacity, one existing entry is dropped before the insert, so the map stays at 8
            // or fewer while it is filled only here.
            if (rotations.size >= ROTATION_CACHE_CAPACITY) {
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            rotations[spent] = access to refresh
        }
    }
}
