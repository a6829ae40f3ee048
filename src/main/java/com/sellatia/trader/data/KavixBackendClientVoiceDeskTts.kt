/*
 * Requests speech for a Voice Desk reply from the voice host's TTS endpoint and maps the outcome
 * to a TtsResult. Being offline, or failing to refresh after a 401, yields PhoneVoice(null).
 * Otherwise the last response, after at most one retry, goes to SupportChat.ttsOutcome.
 */
package com.sellatia.trader.data

import org.json.JSONObject

/**
 * Speaks a Voice Desk reply. Falls back to the phone voice when the backend is
 * offline or the session cannot be refreshed after a 401.
 */
internal class KavixBackendClientVoiceDeskTts(
    private val text: String,
    private val lang: String,
    private val call: String,
    private val client: KavixBackendClient,
) {
    suspend fun run(): TtsResult {
        val path = "/api/ai/tts"
        // Unlike the support request, lang and call are passed through as given, while brand and
        // voice are fixed; the text loses ** and backtick marks before it is cut to
        // VoiceDesk.TTS_TEXT_MAX.
        val body = JSONObject()
            .put("brand", "kavix")
            .put("call", call)
            .put("lang", lang)
            .put("voice", "m")
            .put("text", text.replace("**", "").replace("`", "").take(VoiceDesk.TTS_TEXT_MAX))
            .toString()
        var response = attempt(path, body) ?: return TtsResult.PhoneVoice(null)
        if (response.status == 401) {
            if (client.refreshOnce() != KavixBackendClient.Refresh.DONE) {
                return TtsResult.PhoneVoice(null)
            }
            response = attempt(path, body) ?: return TtsResult.PhoneVoice(null)
        }
        return SupportChat.ttsOutcome(response.status, response.contentType, response.bytes)
    }

    private suspend fun attempt(path: String, body: String): BytesResponse? = try {
        client.transport.executeBytes(
            "POST", KAVIX_VOICE_URL + path,
            client.requestHeaders("POST", path, body, true, false)
                + ("Content-Type" to "application/json"),
            body,
        )
    } catch (_: ClientError.Offline) { null }
}
