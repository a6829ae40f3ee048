/*
 * Immutable snapshot of one symbol's bid and ask, with live and closed flags.
 */
package com.sellatia.trader.data

data class TerminalQuote(
    val symbol: String,
    val bid: Double,
    val ask: Double,
    val timeMillis: Long,
    val live: Boolean,
    val closed: Boolean
)
