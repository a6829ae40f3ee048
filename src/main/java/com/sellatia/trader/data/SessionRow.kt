package com.sellatia.trader.data

/** One sign-in session on the signed-in user's account. */
data class SessionRow(
    val id: String,
    val createdAt: String,
    val lastUsedAt: String?,
    val expiresAt: String?,
    val revokedAt: String?,
    val ipAddress: String?,
    val userAgent: String?,
)
