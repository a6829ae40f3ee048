package com.sellatia.trader.data

/** The signed-in user. */
data class AuthUser(
    val id: String,
    val email: String,
    val status: String,
    val emailVerified: Boolean = false,
)
