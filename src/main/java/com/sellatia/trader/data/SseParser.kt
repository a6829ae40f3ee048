package com.sellatia.trader.data

import org.json.JSONObject

/** Incremental parser for `data: {json}` SSE chunks (append-only, mid-chunk safe). */
class SseParser {
    private val buffer = StringBuilder()

    /** Append a chunk and return any complete events parsed from it. */
    fun feed(chunk: String): List<SseEvent> {
        buffer.append(chunk)
        val out = ArrayList<SseEvent>()
        while (true) {
            // Splits on "\n" only; a trailing "\r" is removed later by trim. A partial line stays
            // buffered until its newline arrives or finish() runs.
            val nl = buffer.indexOf("\n")
            if (nl < 0) break
            val line = buffer.substring(0, nl)
            buffer.delete(0, nl + 1)
            Companion.line(line)?.let { out += it }
        }
        return out
    }

    /** Parse whatever is left in the buffer as a final line. */
    fun finish(): List<SseEvent> {
        val rest = buffer.toString()
        buffer.clear()
        // Covers a last frame that arrived without a closing newline.
        return listOfNotNull(line(rest))
    }

    companion object {
        fun line(raw: String): SseEvent? {
            val trimmed = raw.trim()
            // Drops comment, event, id and blank lines; only data frames become events.
            if (!trimmed.startsWith("data:")) return null
            // Invalid JSON after "data:" drops that frame instead of throwing, so one bad frame
            // does not end the stream.
            val json = runCatching { JSONObject(trimmed.substring(5).trim()) }.getOrNull()
                ?: return null
            // The isNull check keeps a JSON null from being read as text; an empty delta counts as
            // no content.
            val delta = if (json.has("delta") && !json.isNull("delta"))
                json.optString("delta").takeIf(String::isNotEmpty) else null
            val done = json.optBoolean("done", false)
            val ds = if (json.has("dataStatus") && !json.isNull("dataStatus"))
                json.optString("dataStatus").takeIf(String::isNotBlank) else null
            val src = if (json.has("source") && !json.isNull("source"))
                json.optString("source").takeIf(String::isNotBlank) else null
            // Ignore frames that carry neither content nor an end-of-stream signal.
            if (delta == null && !done) return null
            return SseEvent(delta = delta, done = done, dataStatus = ds, source = src)
        }
    }
}
