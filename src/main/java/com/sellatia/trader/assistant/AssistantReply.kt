package com.sellatia.trader.assistant

/** The renderable result of one assistant turn. */
data class AssistantReply(
    val text: String,
    val suggestions: List<String> = emptyList(),
    /** Optional action proposed with this reply. */
    val action: AssistantAction? = null,
)
