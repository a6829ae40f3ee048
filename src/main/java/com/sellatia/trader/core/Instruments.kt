/*
 * Holds a fixed catalogue of instruments and a symbol lookup built once from that catalogue.
 */
package com.sellatia.trader.core

object Instruments {
    /**
     * Arguments follow Instrument's order: pip size, price decimals, spread in pips, contract
     * size, annual volatility percent, start price, category.
     */
    val EURUSD = Instrument("EURUSD", "EUR/USD", "EUR", "USD", 0.0001, 5, 0.6, 100_000.0, 7.5, 1.0865, "Major")
    val GBPUSD = Instrument("GBPUSD", "GBP/USD", "GBP", "USD", 0.0001, 5, 0.9, 100_000.0, 8.6, 1.2648, "Major")
    val USDJPY = Instrument("USDJPY", "USD/JPY", "USD", "JPY", 0.01, 3, 0.8, 100_000.0, 9.2, 151.420, "Major")
    val AUDUSD = Instrument("AUDUSD", "AUD/USD", "AUD", "USD", 0.0001, 5, 1.0, 100_000.0, 9.0, 0.6582, "Major")
    val USDCAD = Instrument("USDCAD", "USD/CAD", "USD", "CAD", 0.0001, 5, 1.2, 100_000.0, 6.8, 1.3574, "Major")
    val USDCHF = Instrument("USDCHF", "USD/CHF", "USD", "CHF", 0.0001, 5, 1.1, 100_000.0, 7.1, 0.9021, "Major")
    val NZDUSD = Instrument("NZDUSD", "NZD/USD", "NZD", "USD", 0.0001, 5, 1.4, 100_000.0, 9.6, 0.6034, "Minor")
    /**
     * Gold's 0.1 pip and 100-unit contract give 0.1 × 100 = 10 USD per pip per lot, the same as
     * EURUSD.
     */
    val XAUUSD = Instrument("XAUUSD", "XAU/USD", "XAU", "USD", 0.1, 2, 2.5, 100.0, 15.4, 2318.4, "Metal")

    /**
     * Only instruments listed here can be found by symbol, and this order is the order callers
     * see.
     */
    val all: List<Instrument> = listOf(EURUSD, GBPUSD, USDJPY, AUDUSD, USDCAD, USDCHF, NZDUSD, XAUUSD)
    /**
     * associateBy keeps the last entry for a repeated symbol; the symbols listed are all distinct.
     */
    private val bySymbol = all.associateBy { it.symbol }
    /**
     * Matching is exact and case-sensitive; find returns null for an unknown symbol, whereas
     * require throws IllegalStateException.
     */
    fun find(symbol: String) = bySymbol[symbol]
    fun require(symbol: String) = bySymbol[symbol] ?: error("Unknown instrument: $symbol")
}
