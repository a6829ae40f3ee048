package com.sellatia.trader.data

/** A reply from the agent: an answer with its data status, or a limit message. */
sealed class AgentReply {
    data class Answer(
        val text: String,
        val dataStatus: String,
    ) : AgentReply()

    /**
     * Carries only the message, with no data status unlike Answer.
     */
    data class Limited(val message: String) : AgentReply()
}
