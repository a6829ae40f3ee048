package com.sellatia.trader.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The default [HttpTransport], over HttpURLConnection. Every HTTP status comes back as a
 * response; a failure to reach the host (refused, unknown host, timeout) becomes
 * [ClientError.Offline]. A method the connection refuses (PATCH on the JDK) goes out as POST
 * with `X-HTTP-Method-Override`.
 */
class UrlHttpTransport : HttpTransport {

    override suspend fun execute(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse =
        exchange(method, url, headers, body) { c, status -> HttpResponse(status, String(read(c, status), Charsets.UTF_8)) }

    /** Reports the response's content type with its bytes. */
    override suspend fun executeBytes(method: String, url: String, headers: Map<String, String>, body: String): BytesResponse =
        exchange(method, url, headers, body) { c, status -> BytesResponse(status, c.contentType, read(c, status)) }

    /** Delivers each line of a 2xx body as it arrives; any other status returns its body unread by [onLine]. */
    override suspend fun stream(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        onLine: (String) -> Unit,
    ): StreamResponse = exchange(method, url, headers, body) { c, status ->
        if (status !in 200..299) return@exchange StreamResponse(status, c.contentType, String(read(c, status), Charsets.UTF_8))
        c.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            while (true) onLine(reader.readLine() ?: break)
        }
        StreamResponse(status, c.contentType, "")
    }

    private suspend fun <T> exchange(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        result: (HttpURLConnection, Int) -> T,
    ): T = withContext(Dispatchers.IO) {
        val c = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: IOException) {
            throw ClientError.Offline()
        }
        try {
            try {
                c.requestMethod = method
            } catch (_: ProtocolException) {
                c.requestMethod = "POST"
                c.setRequestProperty("X-HTTP-Method-Override", method)
            }
            c.connectTimeout = CONNECT_TIMEOUT_MS
            c.readTimeout = READ_TIMEOUT_MS
            c.useCaches = false
            headers.forEach { (name, value) -> c.setRequestProperty(name, value) }
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            result(c, c.responseCode)
        } catch (_: IOException) {
            throw ClientError.Offline()
        } finally {
            c.disconnect()
        }
    }

    /** The body of a success, or the error body of a failure; none gives no bytes. */
    private fun read(c: HttpURLConnection, status: Int): ByteArray =
        (if (status >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
