package com.sellatia.trader.data

/**
 * Storage boundary for credentials and session tokens.
 */
interface SessionStore {
    /**
     * Takes both tokens in one call, so an implementation can store them together rather than one
     * at a time.
     */
    fun saveTokens(accessToken: String, refreshToken: String)
    fun accessToken(): String?
    fun refreshToken(): String?
    fun clear()

    /** Pending-OTP state. */
    fun savePendingOtp(otp: PendingOtp)
    fun pendingOtp(): PendingOtp?
    fun clearPendingOtp()

    /** Cached signed-in account used to populate the account UI. */
    fun saveCachedUser(user: AuthUser)
    fun cachedUser(): AuthUser?

    /** True once the user has signed up. */
    var signedUp: Boolean

    /**
     * The name and phone typed before the verification code was sent, kept separately from
     * [PendingOtp].
     */
    fun savePendingProfile(fullName: String, mobile: String)
    /**
     * The result is nullable, so callers must handle the case where no profile is stored.
     */
    fun pendingProfile(): Pair<String, String>?
    fun clearPendingProfile()
}
