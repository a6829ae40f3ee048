/*
 * Four integer tallies for a broker universe: listed, mapped, fresh-quoted and eligible symbol
 * counts.
 */
package com.sellatia.trader.data

data class BrokerAiUniverseCounts(
  val brokerListed: Int,
  val mapped: Int,
  val freshQuotes: Int,
  val eligible: Int,
)
