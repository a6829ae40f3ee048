package com.sellatia.trader.data

/** MetaApi connect result: an account id and its status. */
data class MetaApiConnectResult(
    val id: String,
    val status: String,
    /** When a DEMO link expires, or null. */
    val demoExpiresAt: String?
)
