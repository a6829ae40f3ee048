package com.sellatia.trader.data

/**
 * One bubble of the AI chat log.
 *
 * [source] optionally tells where the reply's data came from.
 */
data class AiChatTurn(
    val fromUser: Boolean,
    val text: String,
    val source: String? = null,
)
