package com.sellatia.trader.data

/**
 * The transport seam: one method+url+headers+body in, one (status, body) out.
 */
interface HttpTransport {
    suspend fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
    ): HttpResponse

    /**
     * Raw-bytes variant of [execute]. The default runs [execute] and encodes
     * the text body as UTF-8, with no content type.
     */
    @Throws(ClientError.Offline::class)
    suspend fun executeBytes(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
    ): BytesResponse = execute(method, url, headers, body).let {
        // The status passes through unchanged. The content type is null because [execute] reports
        // none.
        BytesResponse(it.status, null, it.body.toByteArray(Charsets.UTF_8))
    }

    /**
     * Drives a streaming exchange. The default runs [execute] and calls
     * [onLine] once per line of the body. A non-2xx response is returned with
     * its body and WITHOUT calling [onLine].
     */
    suspend fun stream(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        onLine: (String) -> Unit,
    ): StreamResponse {
        // The whole body is buffered before the first line is delivered.
        val (status, text) = execute(method, url, headers, body)
        if (status !in 200..299) return StreamResponse(status, null, text)
        // Splits on '\n' only, so "a\nb\n" yields "a", "b" and a final "". A '\r' from CRLF bodies
        // stays on each line.
        for (line in text.split('\n')) onLine(line)
        // The body is empty on success because the text has already gone to [onLine]. The content
        // type is always event-stream here.
        return StreamResponse(status, "text/event-stream", "")
    }
}
