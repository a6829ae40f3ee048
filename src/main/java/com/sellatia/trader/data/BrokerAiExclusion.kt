/*
 * Pairs a broker symbol with a reason; canonicalSymbol may be null.
 */
package com.sellatia.trader.data

data class BrokerAiExclusion(
    val brokerSymbol: String,
    val canonicalSymbol: String?,
    val reason: String,
)
