package com.sellatia.trader.data

/**
 * What is known about one real connection's activation.
 */
data class ActivationWait(
    val connectionId: String,
    val status: RealActivation = RealActivation.PENDING_KAVIX,
    val detail: String? = null,
    val needsPaidPlan: Boolean = false,
    /** Whether a check is running now, and when the last one happened. */
    val checking: Boolean = false,
    val lastCheckedAt: Long? = null,
    /** An optional note to show with the wait, such as a failed check. */
    val note: String? = null,
) {
    /** True once activation is done or not needed. */
    val ready: Boolean
        get() = status == RealActivation.ACTIVE || status == RealActivation.NOT_NEEDED
}
