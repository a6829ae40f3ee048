package com.sellatia.trader.data

/**
 * Sealed, so a when over ClientError can list every case without an else branch.
 */
sealed class ClientError(message: String) : Exception(message) {
    /**
     * Default messages apply only when the caller passes none.
     */
    class Offline(message: String = "KAVIX backend is unreachable.") : ClientError(message)
    class Unauthorized(message: String = "Your session has expired. Please sign in again.") : ClientError(message)

    /** Error reported by the backend, with its optional error code and HTTP status. */
    class Backend(
        message: String,
        val code: String? = null,
        val status: Int? = null,
    ) : ClientError(message)
}
