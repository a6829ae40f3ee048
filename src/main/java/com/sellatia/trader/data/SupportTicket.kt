/*
 * Holds a support ticket's fields and messages, defaulting to none, and marks it writable only for
 * three exact status codes.
 */
package com.sellatia.trader.data

data class SupportTicket(
    val id: String,
    val reference: String,
    val subject: String,
    val category: String,
    val priority: String,
    val status: String,
    val lastMessageAt: String?,
    val createdAt: String,
    val messageCount: Int,
    val messages: List<SupportMessage> = emptyList(),
) {
    val writable: Boolean get() = status == "OPEN" || status == "PENDING_AGENT" || status == "PENDING_CUSTOMER"
}
