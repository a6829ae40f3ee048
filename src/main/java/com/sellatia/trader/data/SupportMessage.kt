/*
 * One support chat message, marked as sent by an agent or not.
 */
package com.sellatia.trader.data

data class SupportMessage(
    val id: String,
    val fromAgent: Boolean,
    val body: String,
    val createdAt: String
)
