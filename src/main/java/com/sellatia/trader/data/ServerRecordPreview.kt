package com.sellatia.trader.data

/**
 * A preview of a trading account's record.
 *
 * @property netUsd            net result, in USD.
 * @property riskPerTradePct   the risk-per-trade, or null when unknown.
 * @property currency          the deposit currency, or null when unknown.
 */
data class ServerRecordPreview(
    val netUsd: Double,
    val riskPerTradePct: Double? = null,
    val currency: String? = null,
)
