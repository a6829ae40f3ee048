package com.sellatia.trader.ui.client

/** A notice: a title, a body, the button that acts on it, and whether it is a warning. */
internal data class StatusNotice(
    val title: String,
    val body: String,
    val button: String,
    val action: StatusAction,
    val warning: Boolean,
)
