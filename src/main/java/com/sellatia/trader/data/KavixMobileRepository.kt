/*
 * Declares suspending calls for AI status, the market session, a snapshot of market rows, candles
 * and an AI plan per symbol, so callers must run in a coroutine.
 */
package com.sellatia.trader.data

import com.sellatia.trader.core.Candle

/**
 * The market and AI data sources.
 */
interface KavixMobileRepository {
    suspend fun aiStatus(): Pair<Boolean, Boolean>
    suspend fun marketSession(): String
    suspend fun marketSnapshot(): List<MobileMarketRow>
    /**
     * A call naming only the symbol passes an empty timeframe and a limit of 200.
     */
    suspend fun marketCandles(symbol: String, timeframe: String = "", limit: Int = 200): List<Candle>
    suspend fun aiPlan(symbol: String, timeframe: String = ""): MobileAiPlan
}
