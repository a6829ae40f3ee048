package com.sellatia.trader.data

/**
 * What the sign-in screen says when the password is not accepted.
 */
object SignInHelp {

    const val EMAIL_CODE = "Email me a sign-in code"
    const val FORGOT_PASSWORD = "Forgot password?"
    const val FORGOT_PASSWORD_URL = "https://app.novabot.example/forgot-password"

    /**
     * @param serverMessage what the server said, or null. If it is null or empty, a fixed sentence
     *   is used instead.
     */
    fun wrongPassword(serverMessage: String?): String {
        // Trims the server text and treats a blank one as absent; a missing final period is added,
        // so "Bad login" becomes "Bad login.".
        val said = serverMessage?.trim()?.takeIf { it.isNotEmpty() }?.let {
            if (it.endsWith(".")) it else "$it."
        } ?: "That email and password did not match."

        // The first sentence always ends with a period, so joining with a space reads as separate
        // sentences.
        return "$said Your browser or phone may have filled in an old password. " +
            "Tap \"$EMAIL_CODE\" to get in without it, or \"$FORGOT_PASSWORD\" to reset it."
    }
}
