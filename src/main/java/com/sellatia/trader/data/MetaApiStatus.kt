package com.sellatia.trader.data

/** Detailed state of one MetaApi account. */
data class MetaApiStatus(
    val id: String,
    val status: String,
    val isDemo: Boolean,
    val demoExpiresAt: String?,
    val figures: MetaApiFigures?,
    val lastError: String?,
    val tradingAccountId: String? = null,
)
