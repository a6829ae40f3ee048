package com.sellatia.trader.data

import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/* MT5 sync-note rules. */
object Mt5SyncRules {
    enum class Tone { LIVE, DELAYED, OFFLINE }

    data class Line(
        val text: String,
        val tone: Tone,
    )

    /* Age beyond which a live read shows as "MT5 delayed". */
    const val DELAYED_AFTER_MS = 60_000L

    const val OFFLINE_TEXT = "MT5 not connected — trades cannot be read right now"

    /* Null in -> null out; unknown / missing state -> null.
       Blank text fields become null. */
    fun parse(json: JSONObject?): PositionsSync? {
        if (json == null) return null
        // State is case-insensitive; anything but LIVE or OFFLINE drops the whole sync.
        val state = json.optString("state")
            .trim()
            .uppercase(Locale.ENGLISH)
            .takeIf { it == "LIVE" || it == "OFFLINE" }
            ?: return null
        // readMs must be finite and non-negative, else null; toLong truncates any fraction.
        val readMs = if (json.has("readMs") && !json.isNull("readMs"))
            json.optDouble("readMs").takeIf { it.isFinite() && it >= 0 }?.toLong()
        else null
        return PositionsSync(state, readMs, json.parseText("asOf"), json.parseText("status"))
    }

    private fun JSONObject.parseText(key: String): String? =
        if (has(key) && !isNull(key)) optString(key)
            .takeIf { it.isNotBlank() }
        else null

    /* Read time -> "850 ms" / "2.6 s" / "11 s" / "1 min". */
    fun readTime(ms: Long): String {
        val v = ms.coerceAtLeast(0L)
        return when {
            v < 1_000L -> "$v ms"
            // One truncated decimal: 2650 ms gives "2.6 s".
            v < 10_000L -> "${v / 1000}.${(v % 1000) / 100} s"
            v < 60_000L -> "${v / 1000} s"
            else -> "${v / 60_000} min"
        }
    }

    /* Age -> "45 s ago" / "2 min ago". */
    fun age(ms: Long): String {
        val s = ms.coerceAtLeast(0L) / 1000
        return if (s < 60) "$s s ago" else "${s / 60} min ago"
    }

    /* asOf vs now in ms. Null when absent/unparseable. */
    fun ageMs(sync: PositionsSync, now: Long): Long? {
        val asOf = sync.asOf ?: return null
        val t = runCatching { Instant.parse(asOf).toEpochMilli() }.getOrNull() ?: return null
        // An asOf later than now clamps to 0 rather than going negative.
        return (now - t).coerceAtLeast(0L)
    }

    /* The line to render, or null when there is no sync. */
    fun line(sync: PositionsSync?, now: Long, lastReadFailed: Boolean): Line? {
        if (sync == null) return null
        // Any non-LIVE state shows the offline line, with no timings.
        if (sync.state != "LIVE") return Line(OFFLINE_TEXT, Tone.OFFLINE)
        val age = ageMs(sync, now)
        // Missing or unparseable asOf counts as age 0, so only a failed read marks it delayed;
        // exactly 60 s stays live.
        val delayed = lastReadFailed || (age ?: 0L) > DELAYED_AFTER_MS
        // Null parts are skipped, e.g. "MT5 live · 850 ms · updated 45 s ago".
        val text = sequenceOf(
            if (delayed) "MT5 delayed" else "MT5 live",
            sync.readMs?.let { readTime(it) },
            age?.let { "updated ${Mt5SyncRules.age(it)}" },
        ).filterNotNull().joinToString(" · ")
        return Line(text, if (delayed) Tone.DELAYED else Tone.LIVE)
    }
}
