package com.sellatia.trader.ui.client

import com.sellatia.trader.core.Cash
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId

/** Display formatters for the client app. Money comes from decimal strings, never
 *  binary floats, and formats in the given currency with Core's [Cash]. A missing or
 *  unparseable value renders an em dash, never "0" or an invented number. */
object ClientFormat {

    /**
     * Null or non-numeric text yields null instead of throwing, so each formatter falls back to an
     * em dash.
     */
    private fun decimal(value: String?): BigDecimal? =
        value?.let { runCatching { BigDecimal(it) }.getOrNull() }

    /** Plain digit grouping: no currency symbol, comma separator. */
    private fun group(plain: String): String {
        val (intPart, fraction) = plain.split(".").let { it[0] to it.getOrNull(1) }
        val grouped = intPart.reversed().chunked(3).joinToString(",").reversed()
        return if (fraction != null) "$grouped.$fraction" else grouped
    }

    fun money(value: String?, currency: String = "USD"): String =
        decimal(value)?.let { Cash.format(it, currency) } ?: "—"

    fun signedMoney(value: String?, currency: String = "USD"): String =
        decimal(value)?.let { Cash.format(it, currency, true) } ?: "—"

    /** `percent` values are taken as already expressed in percent units ("12.3400" = 12.34%);
     *  they are never scaled here. */
    fun percent(value: String?, places: Int = 2): String =
        decimal(value)?.setScale(places, RoundingMode.HALF_UP)?.toPlainString()?.plus("%")
            ?: "—"

    fun signedPercent(value: String?, places: Int = 2): String {
        val d = decimal(value) ?: return "—"
        // Only strictly positive values get "+"; "-1.5" keeps its own minus as "-1.50%", and zero
        // stays unsigned.
        val sign = if (d.signum() > 0) "+" else ""
        return sign + percent(value, places)
    }

    /**
     * DOWN truncates toward zero so a size is never overstated: "0.129" shows as "0.12 lots".
     */
    fun lots(value: String?): String =
        decimal(value)?.setScale(2, RoundingMode.DOWN)?.toPlainString()?.plus(" lots") ?: "—"

    /** "1 : 1.20" style risk-reward. */
    fun riskReward(value: String?): String =
        decimal(value)?.setScale(2, RoundingMode.HALF_UP)?.toPlainString()?.let { "1 : $it" }
            ?: "—"

    /** Prices are shown as the backend's string verbatim. */
    fun price(value: String?): String = value ?: "—"

    /** Signed value → +1 / -1 / 0 for deciding green vs red. Null-safe: no data is
     *  neutral, never positive. */
    fun signOf(value: String?): Int = decimal(value)?.signum() ?: 0

    /** ISO-8601 → "12 Apr, 08:30" in the device zone. Unparseable input returns itself. */
    fun timestamp(value: String?): String {
        if (value == null) return "—"
        // Instant.parse needs a Z or offset; anything else falls back to the raw string.
        val instant = runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()) }
            .getOrNull() ?: return value
        val months = arrayOf(
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
        )
        // Month names stay English whatever the locale; %02d pads, so 8:05 shows as "08:05".
        return "%02d %s, %02d:%02d".format(
            instant.dayOfMonth,
            months[instant.monthValue - 1],
            instant.hour,
            instant.minute,
        )
    }
}
