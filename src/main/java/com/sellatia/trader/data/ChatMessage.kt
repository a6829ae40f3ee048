/*
 * One chat entry; live and typeIn default to false when omitted.
 */
package com.sellatia.trader.data

data class ChatMessage(
    val id: String,
    val role: ChatRole,
    val text: String,
    val at: String,
    val live: Boolean = false,
    val typeIn: Boolean = false,
)
