/*
 * One broker symbol paired with its canonical symbol and asset class, plus quote age and clock
 * skew in seconds.
 */
package com.sellatia.trader.data

data class BrokerAiUniverseEntry(
  val brokerSymbol: String,
  val canonicalSymbol: String,
  val assetClass: String,
  val quoteAgeSeconds: Int,
  val venueClockSkewSeconds: Int,
)
