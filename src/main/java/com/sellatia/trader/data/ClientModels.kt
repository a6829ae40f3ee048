package com.sellatia.trader.data

/** Maps a credential access mode to its display label. */
fun credentialAccessLabel(accessMode: String): String = when (accessMode) {
    "INVESTOR_READ_ONLY" -> "INVESTOR LOGIN"
    "TRADE_ENABLED" -> "TRADE-CAPABLE LOGIN"
    else -> "ACCESS UNKNOWN"
}

/** Maps the backend's execution capability to a display label; a missing capability counts as unavailable. */
fun kavixExecutionLabel(capability: String?) = when (capability) {
    "AUTO_AUTHORIZED" -> "AUTO, AUTHORIZED"
    "MANUAL_AUTHORIZED" -> "MANUAL, AUTHORIZED"
    "PAPER_ONLY" -> "PAPER ONLY"
    "UNAVAILABLE" -> "EXECUTION UNAVAILABLE"
    // Matching is exact, so an unrecognized or differently cased string shows EXECUTION UNKNOWN
    // rather than UNAVAILABLE.
    null -> "EXECUTION UNAVAILABLE"
    else -> "EXECUTION UNKNOWN"
}

/** Maps the terminal's auto-trading state to a display label. */
fun terminalAutoTradingLabel(enabled: Boolean?) = when (enabled) {
    // The when is exhaustive over Boolean? without an else.
    true -> "AUTOTRADING ON"
    false -> "AUTOTRADING OFF"
    // Null stays distinct from false, so an unreported state never reads as OFF.
    null -> "AUTOTRADING UNKNOWN"
}
