package com.sellatia.trader.data

/** Shared constants and submit step for the MetaApi connect flow. */
object MetaApiConnectFlow {
    /**
     * 300_000 / 3_000 gives at most 100 polls per connect attempt.
     */
    const val POLL_INTERVAL_MS = 3_000L
    const val POLL_LIMIT_MS = 300_000L     // 5 min cap
    val TERMINAL_STATUSES = setOf("CONNECTED", "FAILED", "EXPIRED_DEMO", "DISCONNECTED")

    sealed class Outcome<out T> {
        data class Sent<T>(val value: T) : Outcome<T>()
        data class Failed(val error: Throwable) : Outcome<Nothing>()
        object NeedsSubscription : Outcome<Nothing>()
    }

    /**
     * Gate + forward the connect request once. Sends nothing
     * when the plan can't trade; a failed send becomes [Outcome.Failed].
     */
    suspend fun <T> submit(
        gate: PlanGate,
        request: MetaApiConnectRequest,
        send: suspend (MetaApiConnectRequest) -> T
    ): Outcome<T> {
        // The gate is checked before [send], so a plan that can't trade sends no request.
        if (!gate.canTrade) return Outcome.NeedsSubscription
        return try {
            Outcome.Sent(send(request))
        } catch (e: Exception) {
            Outcome.Failed(e)
        }
    }
}
