package com.sellatia.trader.data

/**
 * Accumulates stream events into an answer. `dataStatus` defaults to `UNAVAILABLE` and is only
 * taken from the final (`done`) event.
 */
class StreamedAnswer(private val onDelta: (String) -> Unit) {
    private val text = StringBuilder()
    var dataStatus = "UNAVAILABLE"
        private set

    fun accept(event: SseEvent) {
        event.delta?.let {
            text.append(it)
            // Each chunk reaches onDelta as it arrives, before the done flag is looked at.
            onDelta(it)
        }
        // A status on a non-final event is ignored, and a done event without one keeps
        // "UNAVAILABLE".
        if (event.done && event.dataStatus != null) {
            dataStatus = event.dataStatus
        }
    }

    val answer: String get() = text.toString()

    /** An empty stream yields null — never a fabricated answer. */
    fun result(): AgentReply.Answer? =
        if (answer.isNotEmpty()) AgentReply.Answer(answer, dataStatus) else null
}
