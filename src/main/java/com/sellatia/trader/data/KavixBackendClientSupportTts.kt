/*
 * Requests speech for a support reply from the backend and maps the outcome to a TtsResult. run
 * builds the body once and sends it through attempt. On a 401 it refreshes the session once and
 * resends the same body, and the last response goes to SupportChat.ttsOutcome.
 */
package com.sellatia.trader.data

import org.json.JSONObject

/**
 * Speaks a support reply. Falls back to the phone voice when the backend is
 * offline or the session cannot be refreshed after a 401.
 */
internal class KavixBackendClientSupportTts(
    private val text: String,
    private val language: String,
    private val client: KavixBackendClient,
) {
    suspend fun run(): TtsResult {
        val path = "/support/tts"
        // Markdown bold and backtick marks are stripped before truncation, so "**Hi** `x`" is sent
        // as "Hi x"; any language other than hi or kn is sent as en.
        val body = JSONObject()
            .put("text", text.replace("**", "").replace("`", "").take(SupportChat.TTS_TEXT_MAX))
            .put("lang", if (language == "hi" || language == "kn") language else "en")
            .toString()
        var response = attempt(path, body) ?: return TtsResult.PhoneVoice(null)
        if (response.status == 401) {
            if (client.refreshOnce() != KavixBackendClient.Refresh.DONE) return TtsResult.PhoneVoice(null)
            response = attempt(path, body) ?: return TtsResult.PhoneVoice(null)
        }
        // A second 401 after the refresh is not retried and reaches ttsOutcome like any other
        // status.
        return SupportChat.ttsOutcome(response.status, response.contentType, response.bytes)
    }

    private suspend fun attempt(path: String, body: String): BytesResponse? = try {
        client.transport.executeBytes(
            "POST", client.url(path),
            client.requestHeaders("POST", path, body, true, false),
            body,
        )
    } catch (_: ClientError.Offline) { null }
}
