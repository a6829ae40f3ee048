/*
 * Names a trading style and holds its risk range, horizon and note as text.
 */
package com.sellatia.trader.core

data class TradingStyle(
    val name: String,
    val riskRange: String,
    val horizon: String,
    val note: String,
)
