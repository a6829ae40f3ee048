package com.sellatia.trader.ui.client

/** A categorized failure the client can recognize. */
enum class ClientFailureKind {
    NO_INTERNET,
    DNS_FAILURE,
    CONNECTION_TIMEOUT,
    TLS_FAILURE,
    BACKEND_UNAVAILABLE,
    AUTHENTICATION_EXPIRED,
    MARKET_DATA_UNAVAILABLE,
    BROKER_UNAVAILABLE,
    MAINTENANCE,
    /**
     * Reordering entries changes each kind's ordinal and the order of values().
     */
    UNKNOWN,
}
