/*
 * Holds one symbol's quote with prices kept as text; bid, ask and spread must be passed, while the
 * later fields default to null.
 */
package com.sellatia.trader.ui.client

private data class MarketQuote(
    val symbol: String,
    val label: String,
    val name: String,
    val assetClass: String,
    val bid: String?,
    val ask: String?,
    val spread: String?,
    val digits: Int,
    val spreadPoints: String? = null,
    val time: String? = null,
    val low: String? = null,
    val high: String? = null,
    val changePoints: String? = null,
    val changePct: String? = null,
)
