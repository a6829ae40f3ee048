/*
 * One candle whose prices and timestamps are all strings; only tick volume and spread points may
 * be null.
 */
package com.sellatia.trader.data

data class BrokerCandle(
  val timestamp: String,
  val open: String,
  val high: String,
  val low: String,
  val close: String,
  val tickVolume: String?,
  val spreadPoints: Int?,
  val bridgeCapturedAtUtc: String,
)
