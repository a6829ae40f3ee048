/*
 * Splits a connection's universe into eligible and excluded entries, with counts and data-source
 * labels.
 */
package com.sellatia.trader.data

data class BrokerAiUniverse(
    val connectionId: String,
    val eligible: List<BrokerAiUniverseEntry>,
    val excluded: List<BrokerAiExclusion>,
    val counts: BrokerAiUniverseCounts,
    val brokerSymbolsFrom: String,
    val quotesFrom: String)
