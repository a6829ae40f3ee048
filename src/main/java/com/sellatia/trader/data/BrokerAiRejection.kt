/*
 * Immutable pairing of a symbol with the text reason for its rejection.
 */
package com.sellatia.trader.data

data class BrokerAiRejection(
    val symbol: String,
    val reason: String,
)
