package com.sellatia.trader.data

/** Labels for the Terminal link. */
object TerminalLink {
    /**
     * These are const, so callers get the values inlined at compile time.
     */
    const val TITLE = "VELTRA Terminal"
    const val OPEN = "Open"
    const val SUB = "Free cloud demo · watch how VELTRA trades · same login"
}
