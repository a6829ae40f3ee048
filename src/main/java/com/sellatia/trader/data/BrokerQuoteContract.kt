/*
 * Holds one broker quote with its connection, symbol mapping, source and freshness; quote and
 * canonicalSymbol may be null.
 */
package com.sellatia.trader.data

data class BrokerQuoteContract(
    val mode: String,
    val connectionId: String,
    val brokerSymbol: String,
    val canonicalSymbol: String?,
    val source: String,
    val sourceDetail: String,
    val freshness: BrokerFreshness,
    val clockEvidence: BrokerClockEvidence,
    val quote: BrokerQuoteValue?,
)
