/*
 * A user profile value where email, verification flag and status are required and the other fields
 * may be null.
 */
package com.sellatia.trader.data

data class ProfileDetails(
    val email: String,
    val fullName: String?,
    val mobile: String?,
    val country: String?,
    val emailVerified: Boolean,
    val status: String,
)
