package com.sellatia.trader.data

/**
 * One parsed `data:` frame from the agent stream.
 */
data class SseEvent(
    val delta: String? = null,
    val done: Boolean = false,
    val dataStatus: String? = null,
    val source: String? = null,
)
