/*
 * Bundles the candles for one broker symbol and timeframe with their connection ID, source,
 * freshness and clock evidence.
 */
package com.sellatia.trader.data

/**
 * canonicalSymbol is this class's only nullable field, so a contract can exist without a canonical
 * symbol.
 */
data class BrokerCandleContract(
  val mode: String,
  val connectionId: String,
  val brokerSymbol: String,
  val canonicalSymbol: String?,
  val timeframe: String,
  val source: String,
  val sourceDetail: String,
  val freshness: BrokerFreshness,
  val clockEvidence: BrokerClockEvidence,
  val candles: List<BrokerCandle>,
)
