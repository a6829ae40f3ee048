package com.sellatia.trader.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure helpers behind MetaApi broker-server search: reply parsing, candidate
 * queries, kind detection, result scoping and server de-duplication.
 */
object MetaApiServerSearch {

    /**
     * Pause before firing a search after the last keystroke.
     */
    const val DEBOUNCE_MS = 350L

    /**
     * Parse `{"servers":["…","…"]}` into a stable, de-duplicated
     * (case-insensitive) list. Tolerates a missing/empty `servers` array, blank
     * entries and optional `{ "name": "…" }` objects.
     */
    fun parse(reply: JSONObject): List<String> {
        val arr: JSONArray = reply.optJSONArray("servers") ?: return emptyList()
        val out = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            // Entries may be plain strings or `{name}` objects. Any other type, or a blank name,
            // is skipped.
            val name = when (val v = arr.opt(i)) {
                is String -> v
                is JSONObject -> v.optString("name").takeIf { it.isNotBlank() }
                else -> null
            }?.trim() ?: continue
            // The first spelling wins. For example, "Alpha-Demo" followed by "alpha-demo " keeps
            // only "Alpha-Demo".
            if (name.isNotEmpty() && seen.add(name.lowercase())) out.add(name)
        }
        return out
    }

    /**
     * DEMO vs REAL from a MetaApi account/server name. Returns null when the
     * name contains neither marker.
     */
    fun kind(name: String): String? {
        val n = name.lowercase()
        return when {
            // Demo markers are checked first and match as substrings. So "Alpha-Live-Demo" is
            // DEMO, and any name containing "real" counts as REAL.
            listOf("demo", "trial", "contest").any { n.contains(it) } -> "DEMO"
            listOf("real", "live").any { n.contains(it) } -> "REAL"
            else -> null
        }
    }

    /**
     * Chooses which cached server list is allowed to render in the picker.
     *
     * Returns [searched] when a server was chosen or when it matches the current
     * [query] or [broker]; otherwise null.
     */
    fun listFor(
        chosen: Boolean,
        searched: String?,
        query: String,
        broker: String,
    ): String? {
        searched ?: return null
        // The comparisons are exact: case-sensitive and untrimmed.
        return if (chosen || searched == query || searched == broker) {
            searched
        } else {
            null
        }
    }

    /**
     * The ordered candidate queries for [typed]: the trimmed string first, then
     * its leading word when that word has at least three characters and differs
     * from the whole. Returns an empty list when the name is too short to search.
     */
    fun queries(typed: String): List<String> {
        val full = typed.trim()
        if (full.length < 2) return emptyList()
        // The split is on single spaces after trimming. "Alpha Trade" gives ["Alpha Trade",
        // "Alpha"], while "FX Pro" gives only ["FX Pro"] because "FX" is too short.
        val first = full.split(" ").first()
        return if (first.length >= 3 && first != full) listOf(full, first) else listOf(full)
    }

    /**
     * Server names from the built-in [directory] matching [typed]. All servers of
     * a broker whose name or alias contains the text (or whose code equals it)
     * are included; otherwise only servers whose own name contains it.
     * Empty when the text is shorter than two characters.
     */
    fun knownServers(directory: List<DirectoryBroker>, typed: String): List<String> {
        val q = typed.trim().lowercase()
        if (q.length < 2) return emptyList()
        // The final `distinct` is case-sensitive and keeps the first broker's occurrence.
        return directory.flatMap { broker ->
            val nameMatch = broker.name.lowercase().contains(q)
            val aliasMatch = broker.aliases.any { it.lowercase().contains(q) }
            // The broker code must equal the whole query, so short codes don't match every query
            // containing them.
            val codeMatch = broker.code.lowercase() == q
            broker.servers.map { it.name }.filter { name ->
                nameMatch || aliasMatch || codeMatch || name.lowercase().contains(q)
            }
        }.distinct()
    }

    /**
     * Merge server-found entries with a **known-good** built-in fallback.
     * Order is found-first, then known-good, de-duplicated case-insensitively.
     */
    fun merge(found: List<String>, known: List<String>): List<String> {
        val out = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        // Found entries come first, so on a case-insensitive clash the server's spelling is kept
        // over the built-in one.
        for (name in found + known) {
            val t = name.trim()
            if (t.isNotEmpty() && seen.add(t.lowercase())) out.add(t)
        }
        return out
    }
}
