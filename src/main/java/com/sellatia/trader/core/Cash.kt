package com.sellatia.trader.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Currency-aware presentation for money shown to the user (cash, portfolio value, order total, estimated
 * fees).
 *
 * The currency code is passed in alongside the amount, and the matching symbol + two fraction digits are
 * chosen here. The formatting is deliberately **locale-independent** — a fixed `12,345.67` with a fixed
 * `.` decimal separator — so money isn't rendered under a locale with surprising grouping or a
 * Rupiah-style "50.879".
 */
object Cash {
    // Placed before the digits: "$1,234.56" / "€1,234.56".
    private val SYMBOL = mapOf("USD" to "$", "EUR" to "€", "GBP" to "£")

    // Pinned to ENGLISH so the thousands "," and decimal "." are the same regardless of device
    // locale; otherwise a German/French locale would show "$1.234,56".
    private val SYMBOLS: DecimalFormatSymbols = DecimalFormatSymbols(Locale.ENGLISH)

    /** Normalise a currency code (trimmed, upper-cased), defaulting to USD when blank. */
    fun code(currency: String?): String = currency?.trim()?.uppercase(Locale.ENGLISH)?.takeIf { it.isNotEmpty() } ?: "USD"

    /** The display symbol for [currency], or null when the code has no common symbol (render the code). */
    fun symbol(currency: String?): String? = SYMBOL[code(currency)]

    /**
     * Format [value] for [currency] with two fraction digits, grouping, and locale-independent
     * separators (see [SYMBOLS]). Common currencies get their symbol prefix ("$1,234.56");
     * anything unmapped is suffixed with the code ("1,234.56 IDR"). A leading minus precedes the
     * symbol ("-$1,234.56"). Set [signed] to render an explicit "+" on gains (P&L).
     */
    fun format(value: BigDecimal, currency: String?, signed: Boolean = false): String {
        // Rounds before the sign test, so -0.004 becomes 0.00 and shows no minus. HALF_UP rounds
        // half away from zero: 2.345 gives 2.35 and -2.345 gives -2.35.
        val rounded = value.setScale(2, RoundingMode.HALF_UP)
        // Only the absolute value is formatted, so the sign can go before the symbol ("-$5.00")
        // rather than between the symbol and the digits.
        val magnitude = DecimalFormat("#,##0.00", SYMBOLS).format(rounded.abs())
        val prefix = when {
            rounded.signum() < 0 -> "-"
            signed && rounded.signum() > 0 -> "+"
            else -> ""
        }
        // A null or blank currency becomes USD through code(), so it renders "$". Unmapped codes
        // go after the digits, for example "-1,234.56 IDR".
        return symbol(currency)?.let { "$prefix$it$magnitude" }
            ?: "$prefix$magnitude ${code(currency)}"
    }

    /** Format a Double; renders an em-dash for a non-finite value. */
    fun format(value: Double, currency: String?, signed: Boolean = false): String =
        if (value.isInfinite() || value.isNaN()) "—" else format(BigDecimal.valueOf(value), currency, signed)

    /** Format an exact decimal string; renders an em-dash for a blank/unparseable input. */
    fun format(value: String?, currency: String?, signed: Boolean = false): String =
        value?.trim()?.toBigDecimalOrNull()?.let { format(it, currency, signed) } ?: "—"
}
