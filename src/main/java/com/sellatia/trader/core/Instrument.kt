/*
 * Describes one instrument's fixed spec and turns it into pip counts, formatted prices and USD
 * values, choosing the USD conversion by whether USD is the quote or the base currency.
 */
package com.sellatia.trader.core

import kotlin.math.abs

/** Static spec of a tradeable instrument. */
data class Instrument(
    val symbol: String,
    val display: String,
    val base: String,
    val quote: String,
    val pipSize: Double,
    val priceDecimals: Int,
    val spreadPips: Double,
    val contractSize: Double,
    val annualVolPct: Double,
    val startPrice: Double,
    val category: String,
) {
    /** USD P&L per pip per standard lot at the given quote price. */
    fun pipValuePerLotUsd(price: Double): Double = when {
        // With USD as quote the pip value is fixed, e.g. EURUSD 0.0001 × 100,000 = 10 USD per lot.
        quote == "USD" -> pipSize * contractSize
        // With USD as base the value is divided by price, e.g. USDJPY at 151.42 gives 1000 /
        // 151.42 ≈ 6.60; a non-positive price falls to the else branch, avoiding division by zero.
        base == "USD" && price > 0 -> pipSize * contractSize / price
        else -> pipSize * contractSize
    }

    /**
     * Quote-USD notional scales by price (XAUUSD 0.5 lots at 2318.4 = 115,920), while other
     * instruments use lots × contractSize as is.
     */
    fun notionalUsd(lots: Double, price: Double): Double =
        if (quote == "USD") contractSize * lots * price else contractSize * lots

    /**
     * Direction is dropped, so EURUSD 1.0865 and 1.0875 are 10 pips apart either way.
     */
    fun pipsBetween(a: Double, b: Double): Double = abs(a - b) / pipSize

    fun formatPrice(price: Double): String = Fmt.decimals(price, priceDecimals)
}
