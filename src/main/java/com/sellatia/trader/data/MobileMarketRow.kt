/*
 * Holds one market row with bid, ask and spread as strings; when omitted, decision, confidence and
 * tick time default to null and freshness defaults to FRESH.
 */
package com.sellatia.trader.data

import java.math.BigDecimal

data class MobileMarketRow(
    val symbol: String,
    val displayName: String,
    val assetClass: String,
    val bid: String,
    val ask: String,
    val spread: String,
    val marketOpen: Boolean,
    val decision: AiDecision? = null,
    val confidence: BigDecimal? = null,
    val freshness: DataFreshness = DataFreshness.FRESH,
    val tickAtMillis: Long? = null,
)
