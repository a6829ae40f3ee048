package com.sellatia.trader.data

/**
 * Option for one AccountKind, with its display text and state flags.
 */
data class SwitchOption(
    val kind: AccountKind,
    val label: String,
    val subtitle: String,
    val premium: Boolean,
    val selected: Boolean,
    val enabled: Boolean,
    /** Practice connection id, or null when there is none. */
    val connectionId: String?,
)
