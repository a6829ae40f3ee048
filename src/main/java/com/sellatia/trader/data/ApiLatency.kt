package com.sellatia.trader.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A smoothed, process-wide estimate of the round-trip time to the API.
 * Each recorded duration is folded into an exponentially weighted moving average,
 * so a single slow request doesn't move the estimate much.
 */
object ApiLatency {
    private val state = MutableStateFlow<Long?>(null)

    /** Current smoothed estimate in milliseconds, or null until the first call. */
    val ms: StateFlow<Long?> get() = state

    fun record(millis: Long) {
        if (millis < 0) return // negative durations are ignored
        val prev = state.value
        // Weights the old estimate 70% and the new sample 30%: prev 100, new 200 gives 130. The
        // first sample seeds the estimate directly.
        state.value = if (prev == null) millis
            else (0.7 * prev + 0.3 * millis).toLong()
    }
}
