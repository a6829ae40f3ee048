package com.sellatia.trader.data

/**
 * Manual upgrade requests: the payment methods offered and the single note
 * string built from the user's choices. Kept pure (no Android deps).
 */
object ManualPayments {

    /** Payment methods the user can choose; labels shown verbatim in the UI. */
    val METHODS: List<String> = listOf("Card", "UPI", "Bank transfer")

    /**
     * Collapse the chosen method, the user's contact hint and their optional
     * note into a single note string.
     *
     * Each input is trimmed and blank ones are skipped. Returns null when
     * every input is blank. The result is capped at 500 characters.
     */
    fun note(
        method: String?,
        contact: String?,
        userNote: String?,
    ): String? {
        // Parts keep a fixed order: method, then contact, then the user's note.
        val parts = buildList {
            method?.trim()?.takeIf { it.isNotEmpty() }?.let { add("Pay via: $it") }
            contact?.trim()?.takeIf { it.isNotEmpty() }?.let { add("Contact: $it") }
            userNote?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
        }
        // The 500-character cap can cut a part mid-word.
        val joined = parts.joinToString(" · ").take(500)
        // Null only when every input was blank, since kept parts are non-empty after trimming.
        return joined.ifBlank { null }
    }
}
