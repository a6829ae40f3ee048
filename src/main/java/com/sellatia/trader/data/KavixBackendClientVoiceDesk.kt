/*
 * Runs one Voice Desk request against the voice host and returns the parsed JSON reply. run sends
 * the request through attempt, and on a 401 it refreshes the session once and retries. Any status
 * outside 200 to 299 on the final response is turned into ClientError.Backend.
 */
package com.sellatia.trader.data

import org.json.JSONObject

/**
 * One Voice Desk turn. Retries once after a token refresh on 401 and throws
 * typed [ClientError]s when the turn fails.
 */
internal class KavixBackendClientVoiceDesk(
    private val method: String,
    private val path: String,
    private val body: String?,
    private val client: KavixBackendClient,
) {
    suspend fun run(): JSONObject {
        // Only the full URL uses the voice host; requestHeaders in attempt receives the bare path.
        val url = KAVIX_VOICE_URL + path
        var response = attempt(method, url, path, body)
        if (response.status == 401) {
            if (client.refreshOnce() != KavixBackendClient.Refresh.DONE) {
                throw ClientError.Unauthorized("Please sign in again to talk with Orbiton.")
            }
            response = attempt(method, url, path, body)
        }
        // A body that is not a JSON object becomes an empty object, so a 503 carrying an HTML page
        // throws Backend with "Orbiton could not answer (503)" and a null code.
        val obj = try { JSONObject(response.body) } catch (_: Throwable) { JSONObject() }
        if (response.status !in 200..299) {
            val error = obj.optString("error")
                .ifBlank { "Orbiton could not answer (${response.status})" }
            val code = obj.optString("code").ifBlank { null }
            throw ClientError.Backend(error, code, response.status)
        }
        return obj
    }

    private suspend fun attempt(
        method: String,
        url: String,
        path: String,
        body: String?,
    ): HttpResponse = client.transport.execute(
        method,
        url,
        client.requestHeaders(method, path, body, true, false)
            + ("Content-Type" to "application/json"),
        body,
    )
}
