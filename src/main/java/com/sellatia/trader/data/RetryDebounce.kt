package com.sellatia.trader.data

/**
 * Suppresses repeated attempts that fall within [windowMs] of the last accepted one.
 */
class RetryDebounce(private val windowMs: Long = 15_000L) {
    private var last: Long? = null

    /** Returns true (and records the attempt) when the action may be re-offered now. */
    fun tryAcquire(now: Long): Boolean {
        last?.let {
            val delta = now - it
            // A negative delta (clock moved backwards) or a delta of exactly windowMs both accept
            // the attempt.
            if (delta in 0 until windowMs) return false
        }
        last = now
        return true
    }

    fun reset() { last = null }
}
