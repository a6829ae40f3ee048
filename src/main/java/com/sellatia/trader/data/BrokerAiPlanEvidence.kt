/*
 * Immutable record pairing a broker quote's source, timing and age with a plan's decision, price
 * levels, provenance and reasons for and against.
 */
package com.sellatia.trader.data

/**
 * Entry, stop, targets and risk-reward are nullable strings; all other fields are required.
 */
data class BrokerAiPlanEvidence(
    val brokerSymbol: String,
    val quoteSource: String,
    val quoteTickTimeAt: String,
    val quoteCapturedAt: String,
    val quoteAgeSeconds: Int,
    val symbol: String,
    val timeframe: String,
    val decision: String,
    val confidence: String,
    val entryLow: String?,
    val entryHigh: String?,
    val stopLoss: String?,
    val takeProfit1: String?,
    val takeProfit2: String?,
    val riskReward: String?,
    val regime: String,
    val explanation: String,
    val invalidation: String,
    val provider: String,
    val modelVersion: String,
    val dataTimestamp: String,
    val reasonsToTrade: List<String>,
    val reasonsNotToTrade: List<String>,
)
