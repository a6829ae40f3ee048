package com.sellatia.trader.core

import kotlin.math.roundToLong

/**
 * Indian-Rupee presentation helpers. Amounts are formatted with the ₹ sign and
 * the Indian digit-grouping convention (last three digits, then groups of two:
 * ₹1,23,456.78). [DEFAULT_USD_INR] is an approximate USD → INR conversion rate.
 */
object Money {

    /** Approximate USD → INR rate. */
    const val DEFAULT_USD_INR = 83.5

    /** Convert an amount quoted in USD to Rupees at [rate]. */
    fun inr(usd: Double, rate: Double = DEFAULT_USD_INR): Double = usd * rate

    /** Convert a Rupee amount back to USD at [rate]. */
    fun usd(inr: Double, rate: Double = DEFAULT_USD_INR): Double = inr / rate

    /** Format a Rupee amount with the ₹ sign and Indian grouping. */
    fun rupees(value: Double, places: Int = 0): String {
        val sign = if (value < 0) "-" else ""
        val abs = kotlin.math.abs(value)
        val factor = pow10(places)
        // Rounding the scaled absolute value keeps the sign out of the digits: 1234.567 at two
        // places gives 123457, split into 1234 and 57.
        val rounded = (abs * factor).roundToLong()
        val w = (rounded / factor.toLong()).toString()
        // padStart restores leading zeros: 5.05 rounds to 505, and 505 % 100 = 5 prints as 05.
        val frac = if (places > 0) (rounded % factor.toLong()).toString().padStart(places, '0') else ""
        val grouped = indianGrouping(w)
        val fracPart = if (places > 0) ".$frac" else ""
        return "$sign₹$grouped$fracPart"
    }

    /** Signed ₹ amount, e.g. "+₹4,120" / "-₹860". */
    fun signedRupees(value: Double, places: Int = 0): String {
        // Zero counts as positive and gets a plus sign.
        val prefix = if (value >= 0) "+" else ""
        return prefix + rupees(value, places)
    }

    /** Compact Rupee amount, e.g. "₹12.4K", "₹3.20L" (lakh), "₹1.50Cr" (crore). */
    fun compactRupees(value: Double): String {
        val abs = kotlin.math.abs(value)
        val sign = if (value < 0) "-" else ""
        return when {
            // One crore is 10,000,000 and one lakh is 100,000.
            abs >= 10_000_000 -> sign + "₹" + Fmt.decimals(abs / 10_000_000, 2) + "Cr"
            abs >= 100_000 -> sign + "₹" + Fmt.decimals(abs / 100_000, 2) + "L"
            abs >= 1_000 -> sign + "₹" + Fmt.decimals(abs / 1_000, 1) + "K"
            else -> sign + "₹" + Fmt.decimals(abs, 0)
        }
    }

    // ---- internals ---------------------------------------------------------

    private fun pow10(places: Int): Double {
        var p = 1.0 ; repeat(places) { p *= 10.0 } ; return p
    }

    /**
     * Indian grouping: the last three digits form one group, every two digits
     * before that are grouped. "1234567" → "12,34,567".
     */
    private fun indianGrouping(digits: String): String {
        if (digits.length <= 3) return digits
        val last3 = digits.substring(digits.length - 3)
        val rest = digits.substring(0, digits.length - 3)
        // Group the remaining digits into pairs starting from the right.
        val sb = StringBuilder()
        var count = 0
        // Digits are appended right to left, so the result is reversed before the last three are
        // joined: rest 1234 becomes 12,34.
        for (i in rest.length - 1 downTo 0) {
            sb.append(rest[i])
            count++
            if (count % 2 == 0 && i != 0) sb.append(',')
        }
        return sb.reverse().toString() + "," + last3
    }
}
