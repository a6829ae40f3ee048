/*
 * Turns numbers, epoch timestamps and minute counts into display strings. Each numeric formatter
 * goes through decimals, which rounds to a scaled Long and rebuilds the digits by hand. money adds
 * comma grouping on top of decimals, and the usd, pct and pips variants add signs and symbols
 * around it.
 */
package com.sellatia.trader.core

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Number formatting helpers. Uses fixed-decimal rendering, independent of the
 * locale's grouping and decimal separators.
 */
object Fmt {

    /** Fixed-point with `places` decimals, rounded half-up. */
    fun decimals(value: Double, places: Int): String {
        if (value.isNaN() || value.isInfinite()) return "--"
        var scale = 1.0
        for (i in 0 until places) scale *= 10.0
        // roundToLong rounds halves toward positive infinity, so 0.5 at 0 places gives 1 and -0.5
        // gives 0.
        val rounded = (value * scale).roundToLong()
        // The sign comes from the rounded value, so -0.004 at 2 places prints "0.00" with no
        // minus.
        val negative = rounded < 0
        val abs = abs(rounded)
        if (places == 0) return (if (negative) "-" else "") + abs.toString()
        val whole = abs / scale.toLong()
        val frac = abs % scale.toLong()
        // Restores leading zeros in the fraction: 1.05 at 2 places gives abs 105, whole 1 and frac
        // 5, padded to "05".
        val fracStr = frac.toString().padStart(places, '0')
        return (if (negative) "-" else "") + "$whole.$fracStr"
    }

    /** `1,234.56` — thousands-separated, 2 decimals by default. */
    fun money(value: Double, places: Int = 2): String {
        // Groups the magnitude and then re-applies the minus, so group only sees digits: -1234.5
        // becomes "1234.50", then "1,234.50", then "-1,234.50".
        val base = decimals(abs(value), places)
        val parts = base.split(".")
        val grouped = group(parts[0])
        val body = if (parts.size > 1) "$grouped.${parts[1]}" else grouped
        return if (value < 0) "-$body" else body
    }

    fun signedMoney(value: Double, places: Int = 2): String {
        val sign = if (value >= 0) "+" else ""
        return sign + money(value, places)
    }

    fun usd(value: Double, places: Int = 2): String {
        val body = money(abs(value), places)
        return if (value < 0) "-$$body" else "$$body"
    }

    fun signedUsd(value: Double, places: Int = 2): String {
        val sign = if (value >= 0) "+" else "-"
        // Zero gets "+", so 0.0 prints "+$0.00".
        return "$sign$" + money(abs(value), places)
    }

    fun pct(value: Double, places: Int = 2): String = "${decimals(value, places)}%"

    fun signedPct(value: Double, places: Int = 2): String {
        val sign = if (value >= 0) "+" else ""
        return sign + decimals(value, places) + "%"
    }

    fun pips(value: Double): String {
        val sign = if (value >= 0.0) "+" else ""
        return sign + decimals(value, 1)
    }

    /** Compact large USD: $1.20M, $850.0K, $12. */
    fun compactUsd(value: Double): String {
        val abs = abs(value)
        val sign = if (value < 0) "-" else ""
        return when {
            abs >= 1_000_000 -> "${sign}$" + decimals(abs / 1_000_000, 2) + "M"
            abs >= 1_000 -> "${sign}$" + decimals(abs / 1_000, 1) + "K"
            else -> "${sign}$" + decimals(abs, 0)
        }
    }

    private fun group(digits: String): String {
        if (digits.length <= 3) return digits
        val sb = StringBuilder()
        var count = 0
        // Walks the digits right to left, adding a comma after every third digit except at the
        // front, then reverses: "1234567" becomes "1,234,567".
        for (i in digits.length - 1 downTo 0) {
            sb.append(digits[i])
            count++
            if (count % 3 == 0 && i != 0) sb.append(',')
        }
        return sb.reverse().toString()
    }

    /** Clock time HH:MM:SS from an epoch-millis timestamp shifted by `offsetMillis` (UTC when 0). */
    fun clock(epochMillis: Long, offsetMillis: Long = 0L): String {
        val total = (epochMillis + offsetMillis) / 1000
        val day = 86_400L
        // The double modulo keeps the second-of-day in 0..86399 for negative totals, so a total of
        // -1 gives 86399, or 23:59:59.
        val sec = ((total % day) + day) % day
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return "${pad2(h)}:${pad2(m)}:${pad2(s)}"
    }

    /**
     * Past a day the leftover minutes are dropped, so 1500 gives "1d 1h".
     */
    fun duration(minutes: Long): String = when {
        minutes < 60 -> "${minutes}m"
        minutes < 1440 -> "${minutes / 60}h ${minutes % 60}m"
        else -> "${minutes / 1440}d ${(minutes % 1440) / 60}h"
    }

    private fun pad2(value: Long): String = if (value < 10) "0$value" else value.toString()
}
