package com.sellatia.trader.data

/** Everything the panel renders - one snapshot. */
data class VoiceDeskState(
    /** The conversation so far - what both sides said. */
    val lines: List<VoiceLine> = emptyList(),
    /** The trade idea on the table, or null. */
    val draft: VoiceDesk.Draft? = null,
    /** When [draft] was proposed; 0 with no draft. */
    val draftAt: Long = 0L,
    /** The wall's verdict on the current [draft]. */
    val verdict: RiskDecision? = null,
    val busy: Boolean = false,
    /** A failure to show, or null. */
    val error: String? = null,
    /** Whether the account is real money. */
    val real: Boolean = false,
    /** Reply language for the session; English by default. */
    val lang: String = "en",
    /** The step-up challenge to confirm, or null. */
    val unlock: VoiceDesk.Unlock? = null,
    val warned: Boolean = false,
    /** Non-error user-facing notice. */
    val notice: String? = null,
    /** Where a code was just sent, or null. */
    val codeSentTo: String? = null,
    /** The last code failure, or null. */
    val codeError: String? = null,
)
