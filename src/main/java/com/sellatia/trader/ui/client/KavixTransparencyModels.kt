/*
 * Turns a raw failure message into a user-facing failure kind, title and guidance text, and
 * defines the fixed list of two strategy profiles. Classification uses only the connectivity flag
 * and case-insensitive substring checks on the message. Nothing is cached, so each call classifies
 * again.
 */
package com.sellatia.trader.ui.client

/**
 * Branches are tried in order and the first match wins. Offline beats any message. "Session timed
 * out" becomes CONNECTION_TIMEOUT, not AUTHENTICATION_EXPIRED, because timeouts are tested first.
 * An empty message while online falls through to UNKNOWN.
 */
fun classifyClientFailure(message: String, online: Boolean = true): ClientFailureUi {
    val text = message.lowercase()
    return when {
        !online -> ClientFailureUi(ClientFailureKind.NO_INTERNET, "No internet", "Reconnect, then try again. No action was assumed successful.")
        listOf("dns", "unable to resolve host", "unknownhost").any(text::contains) ->
            ClientFailureUi(ClientFailureKind.DNS_FAILURE, "Address could not be found", "The service address could not be resolved.")
        listOf("timeout", "timed out").any(text::contains) ->
            ClientFailureUi(ClientFailureKind.CONNECTION_TIMEOUT, "Connection timed out", "The service took too long to respond.")
        listOf("tls", "ssl", "certificate").any(text::contains) ->
            ClientFailureUi(ClientFailureKind.TLS_FAILURE, "Secure connection failed", "KAVIX could not verify the secure connection.")
        listOf("session", "unauthorized", "401").any(text::contains) ->
            ClientFailureUi(ClientFailureKind.AUTHENTICATION_EXPIRED, "Session expired", "Sign in again to continue.")
        listOf("market data", "quote").any(text::contains) ->
            ClientFailureUi(ClientFailureKind.MARKET_DATA_UNAVAILABLE, "Market data unavailable", "Prices cannot be verified right now.")
        listOf("broker", "mt5").any(text::contains) ->
            ClientFailureUi(ClientFailureKind.BROKER_UNAVAILABLE, "Broker unavailable", "No verified broker state is available.")
        // This is tested before the generic check below, so "backend unavailable for maintenance"
        // becomes MAINTENANCE.
        text.contains("maintenance") ->
            ClientFailureUi(ClientFailureKind.MAINTENANCE, "Maintenance", "This service is temporarily paused for maintenance.")
        // "unavailable" is broad, so this stays late. "Market data unavailable" was already caught
        // above.
        listOf("backend", "503", "502", "unavailable").any(text::contains) ->
            ClientFailureUi(ClientFailureKind.BACKEND_UNAVAILABLE, "KAVIX unavailable", "The request was not confirmed. Try again shortly.")
        else ->
            ClientFailureUi(ClientFailureKind.UNKNOWN, "Something went wrong", "No action was assumed successful. Keep the displayed reference when contacting support.")
    }
}

/**
 * Only KAVIX_SURGE passes the fifth argument; KAVIX_SHIELD omits it.
 */
internal val kavixStrategyProfiles = listOf(
    StrategyProfileUi(
        "KAVIX_SHIELD",
        "KAVIX SHIELD",
        1,
        "Lower-frequency opportunities. Your daily objective is configurable and is never guaranteed.",
    ),
    StrategyProfileUi(
        "KAVIX_SURGE",
        "KAVIX SURGE",
        5,
        "Projected scenarios, not promises. Results are not guaranteed.",
        "Strong confirmation is required before this UI profile can be selected.",
    ),
)
