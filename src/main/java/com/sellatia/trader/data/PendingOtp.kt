package com.sellatia.trader.data

/** An OTP challenge that has been sent and awaits the code. */
data class PendingOtp(
    val kind: Kind,
    val email: String,
    val fullName: String = "",
    val mobile: String = "",
    val sentAt: Long,
) {
    enum class Kind { SIGNUP, LOGIN }

    // True while the challenge is no older than MAX_AGE_MS.
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean =
        now - sentAt in 0..MAX_AGE_MS

    companion object {
        /**
         * 15 minutes (900_000 ms). A sentAt later than now gives a negative age, so isFresh
         * returns false.
         */
        const val MAX_AGE_MS = 15 * 60_000L
        // Minimum wait before another code may be requested.
        const val RESEND_COOLDOWN_MS = 45_000L
    }
}
