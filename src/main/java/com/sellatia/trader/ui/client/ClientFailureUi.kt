package com.sellatia.trader.ui.client

/** UI copy for a failure. */
data class ClientFailureUi(
    val kind: ClientFailureKind,
    val title: String,
    val detail: String,
)
