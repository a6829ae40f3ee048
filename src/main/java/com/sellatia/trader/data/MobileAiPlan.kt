/*
 * Holds one trade plan for a symbol and timeframe as an immutable value. Price levels are nullable
 * strings, while confidence and risk-reward are BigDecimal.
 */
package com.sellatia.trader.data

import java.math.BigDecimal

/**
 * As a data class, equals, hashCode and copy() cover every field, including the three string
 * lists.
 */
data class MobileAiPlan(
    val symbol: String,
    val timeframe: String,
    val decision: AiDecision,
    val confidence: BigDecimal,
    val entryLow: String?,
    val entryHigh: String?,
    val stopLoss: String?,
    val takeProfit1: String?,
    val takeProfit2: String?,
    val riskReward: BigDecimal?,
    val expectedHoldingTime: String,
    val regime: String,
    val reasonsToTrade: List<String>,
    val reasonsNotToTrade: List<String>,
    val invalidation: String,
    val whatCanGoWrong: List<String>,
    val dataTimestamp: String,
    val provider: String,
    val freshness: DataFreshness,
    val modelVersion: String,
    val explanation: String,
)
