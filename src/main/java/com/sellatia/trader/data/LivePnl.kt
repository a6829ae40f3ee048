package com.sellatia.trader.data

import java.util.Locale
import kotlin.math.abs

/**
 * Floating P/L from live bid/ask prices.
 */
object LivePnl {

    // (1) closing a long (BUY) sells at BID; closing a short buys back at ASK
    // (2) profit = units × (exit − entry) for BUY, (entry − exit) otherwise
    // (3) units = lots × contract size

    /** Price that closes this side: longs hit bid, shorts hit ask. */
    fun exitPrice(side: String, bid: Double, ask: Double): Double =
        when {
            side.equals("BUY", true) -> bid
            else -> ask
        }

    /**
     * Live USD floating P/L from bid/ask, or null when the inputs are not positive or neither currency is USD.
     * Close price is bid/ask-aware per side; units = openLots × contractSize.
     */
    fun floatingUsd(
        side: String,
        entryPrice: Double,
        openLots: Double,
        contractSize: Double,
        baseCurrency: String,
        quoteCurrency: String,
        bid: Double,
        ask: Double,
    ): Double? {
        if (openLots <= 0.0 || contractSize <= 0.0) return null
        if (entryPrice <= 0.0 || bid <= 0.0 || ask <= 0.0) return null
        val exit = exitPrice(side, bid, ask)
        // Any side other than "BUY" (case-insensitive) counts as short.
        val dir = if (side.equals("BUY", true)) 1.0 else -1.0
        val units = openLots * contractSize
        // Worked example: BUY 0.5 lots × 100_000 = 50_000 units, entry 1.1000, bid 1.1020 gives
        // 0.0020 × 50_000 = 100 in the quote currency.
        val quoteProfit = (exit - entryPrice) * dir * units // profit in the quote currency
        return when {
            quoteCurrency.equals("USD", true) -> quoteProfit
            // With USD as base, dividing by the exit price converts to USD. For example, 1_000
            // quote units at exit 150 gives about 6.67 USD.
            baseCurrency.equals("USD", true) -> quoteProfit / exit // converted to USD at the exit price
            else -> null // no USD leg
        }
    }

    fun mark(position: OpenPosition, bid: Double, ask: Double): OpenPosition {
        // An unparsable field or a null P/L returns the position unchanged, keeping its previous
        // mark.
        val entry = position.averageEntryPrice.toDoubleOrNull() ?: return position
        val lots = position.openQuantity.toDoubleOrNull() ?: return position
        val contract = position.contractSize.toDoubleOrNull() ?: return position
        val pnl = floatingUsd(
            side = position.side,
            entryPrice = entry,
            openLots = lots,
            contractSize = contract,
            baseCurrency = position.baseCurrency,
            quoteCurrency = position.quoteCurrency,
            bid = bid,
            ask = ask,
        ) ?: return position
        val px = exitPrice(position.side, bid, ask)
        return position.copy(
            marketPrice = format(px, decimalsOf(position.averageEntryPrice)),
            floatingPnl = format(pnl, 2),
            floatingPnlStatus = "PRICED",
            markedLive = true,
        )
    }

    /** Account equity from balance + floating P/L across open rows (0 for rows without a value). */
    fun equity(balance: Double, positions: List<OpenPosition>): Double =
        balance + positions.sumOf { it.floatingPnl?.toDoubleOrNull() ?: 0.0 }

    fun decimalsOf(sample: String): Int {
        val frac = sample.substringAfter('.', "")
        // Worked examples: "1.10250" gives 5, a value with no '.' gives 2, and more than 8 digits
        // is capped at 8.
        return frac.length.coerceIn(2, 8)
    }

    fun format(value: Double, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", value)

    /** True when the value changed (or either side is missing or not a number). */
    fun moved(before: String?, after: String?): Boolean {
        val a = before?.toDoubleOrNull() ?: return true
        val b = after?.toDoubleOrNull() ?: return true
        // The 1e-9 tolerance ignores floating-point noise from format and parse round trips.
        return abs(a - b) > 1e-9
    }
}
