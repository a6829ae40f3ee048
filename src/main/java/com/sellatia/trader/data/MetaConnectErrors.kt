package com.sellatia.trader.data

/**
 * Converts raw connection error text into plain language a non-technical user can act on.
 */
object MetaConnectErrors {

    fun friendly(raw: String?): FriendlyError {
        // Null becomes empty; matching uses the lowercased copy, so it ignores case.
        val text = raw.orEmpty()
        val low = text.lowercase()

        // The connector is busy or timed out — the user should simply try again shortly without
        // retyping anything.
        if (listOf("too many", "busy", "rate limit", "429", "try again later", "try again in",
                "overloaded", "timed out", "timeout", "within 5 minutes").any { low.contains(it) }) {
            // Checked first: a timeout text that also mentions a password or server still reads as
            // busy.
            return FriendlyError(
                "The connector is busy",
                "Vantor's cloud connector didn't finish in time. Wait a minute, then press Connect again — your server and login stay filled in.",
            )
        }

        // Wrong credentials.
        if (listOf("password", "invalid account", "authenticat", "e_auth", "credentials",
                "invalid login", "login failed", "authorization failed").any { low.contains(it) }) {
            // Runs before the server rule, so "invalid password for server" counts as a
            // credentials error.
            return FriendlyError(
                "Wrong login or password",
                "Check the MT5 login number and use the main (trading) password — an investor password can't trade. Then press Connect again.",
            )
        }

        // The server name is not recognised.
        if ((low.contains("server") && listOf("not found", "unknown", "invalid", "no such",
                "cannot find", "could not find").any { low.contains(it) }) ||
            low.contains("e_srv_not_found")) {
            // Needs "server" plus a not-found phrase, or the e_srv_not_found code alone.
            return FriendlyError(
                "Server not found",
                "Pick your server from the list, or type it exactly as MT5 shows it (File › Login to Trade Account). Demo and real servers have different names.",
            )
        }

        // Any other message is shown as-is.
        if (text.isNotBlank()) {
            // Whitespace-only text gets the generic line below.
            return FriendlyError("Couldn't connect", text)
        }

        // Only when there is no message at all does the generic line appear.
        return FriendlyError(
            "Couldn't connect",
            "The connection failed. Check the server, login and password, then try again.",
        )
    }
}
