package com.sellatia.trader

/** One chat message. [suggestions] are optional replies offered with it; none by default. */
data class ChatMessage(
    val id: Long,
    val fromUser: Boolean,
    val text: String,
    val suggestions: List<String> = emptyList(),
)
