/*
 * Keeps session tokens, the cached user, a pending name/mobile pair and a pending OTP in plain
 * fields, so all of it is lost when the instance goes away.
 */
package com.sellatia.trader.data

class MemorySessionStore : SessionStore {
    private var access: String? = null
    private var refresh: String? = null
    private var user: AuthUser? = null
    private var pending: Pair<String, String>? = null
    private var otp: PendingOtp? = null
    override var signedUp: Boolean = false

    override fun saveTokens(accessToken: String, refreshToken: String) {
        access = accessToken; refresh = refreshToken
    }

    override fun accessToken() = access
    override fun refreshToken() = refresh
    /**
     * Clears only the tokens and the cached user; the pending profile, pending OTP and signedUp
     * flag survive and need their own calls.
     */
    override fun clear() {
        access = null; refresh = null; user = null
    }

    override fun saveCachedUser(user: AuthUser) {
        this.user = user
    }

    override fun cachedUser() = user
    override fun savePendingProfile(fullName: String, mobile: String) {
        // Stored as (fullName, mobile) in that order.
        pending = fullName to mobile
    }

    override fun pendingProfile() = pending
    override fun clearPendingProfile() {
        pending = null
    }

    override fun savePendingOtp(otp: PendingOtp) {
        this.otp = otp
    }

    override fun pendingOtp() = otp
    override fun clearPendingOtp() {
        otp = null
    }
}
