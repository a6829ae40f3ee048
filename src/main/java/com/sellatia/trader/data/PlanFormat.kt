/*
 * Formats numbers, percents and money with English symbols whatever the device locale, and
 * converts codes to words and ISO text to Instants.
 */
package com.sellatia.trader.data

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.util.Locale

/** Locale-proof formatting helpers. */
object PlanFormat {
    private val symbols = DecimalFormatSymbols(Locale.ENGLISH)

    /**
     * Keeps up to four decimals and drops trailing zeros: 2.5 gives 2.5, and 1.23456 gives 1.2346.
     */
    fun number(value: Double): String = DecimalFormat("0.####", symbols).format(value)

    fun percent(value: Double): String = "${number(value)}%"

    fun money(
        value: Double,
        currency: String,
    ): String {
        // Whole amounts omit cents: 1500.0 gives 1,500, and 1500.5 gives 1,500.50.
        val pattern = if (value == Math.rint(value)) "#,##0" else "#,##0.00"
        val amount = DecimalFormat(pattern, symbols).format(value)
        return when {
            currency.equals("USD", ignoreCase = true) -> "$${amount}"
            else -> "$currency $amount"
        }
    }

    /** Turns an underscore-separated code into readable words with a capitalised first letter. */
    fun words(code: String): String =
        code.lowercase(Locale.ROOT).replace('_', ' ').let {
            it.replaceFirstChar { first -> first.uppercase(Locale.ROOT) }
        }

    /**
     * Yields null rather than throwing on text that Instant.parse rejects.
     */
    fun parseIso(text: String): Instant? = runCatching { Instant.parse(text) }.getOrNull()
}
