/*
 * The identifier, reference and status of one chat ticket, all strings.
 */
package com.sellatia.trader.data

data class ChatTicket(
    val id: String,
    val reference: String,
    val status: String,
)
