/*
 * Holds quote prices as strings; spreadPoints and last may be absent.
 */
package com.sellatia.trader.data

data class BrokerQuoteValue(
    val bid: String,
    val ask: String,
    val spread: String,
    val spreadPoints: String?,
    val last: String?,
    val digits: Int,
)
