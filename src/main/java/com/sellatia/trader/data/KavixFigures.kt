package com.sellatia.trader.data

import com.sellatia.trader.core.Cash

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * How numbers appear on screen.
 *
 * The numbers arrive as text and are parsed as [BigDecimal], never as a
 * floating point number.
 *
 * Money, percentages and sizes get two places after the point; unlabelled
 * figures keep up to five decimals.
 */
internal object KavixFigures {

    const val MINUS = ""
    const val MISSING = "Not reported"
    private val NUMERIC = Regex("")

    // Pinned to US symbols rather than left to the device locale.
    private val SYMBOLS = DecimalFormatSymbols(Locale.US)

    private fun grouped(value: BigDecimal, decimals: Int): String {
        val pattern = if (decimals <= 0) "#,##0" else "#,##0." + "0".repeat(decimals)
        return DecimalFormat(pattern, SYMBOLS).format(value.setScale(decimals, RoundingMode.HALF_UP))
    }

    fun format(
        value: String,
        prefix: String = "",
        suffix: String = "",
        decimals: Int? = null,
    ): FigureText {
        val raw = value.trim()
        val number = raw.takeIf { it matches NUMERIC }?.toBigDecimalOrNull()
        if (number == null) return FigureText("$prefix$raw${if (suffix.isEmpty()) "" else " $suffix"}", false)
        val tail = when {
            suffix == "%" -> "%"
            suffix.isNotEmpty() -> " $suffix"
            else -> ""
        }

        if (prefix.isEmpty() && decimals == null) {
            // An unlabelled figure is unit-free: a price or a quantity. Its
            // fraction is cut to at most five digits, not rounded.
            if (suffix == "%") {
                val magnitude = number.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
                    .let { if (it.signum() == 0) BigDecimal.ZERO else it }
                val text = DecimalFormat("#,##0.##", SYMBOLS).format(magnitude) + "%"
                return FigureText(text, true)
            }
            val (wholePart, fractionPart) = raw.removePrefix("+").split('.').let {
                it[0] to (it.getOrElse(1) { "" })
            }
            val cut = if (fractionPart.length > 5) fractionPart.take(5).trimEnd('0') else fractionPart
            return FigureText("$wholePart${if (cut.isEmpty()) "" else ".$cut"}$tail", true)
        }

        // A leading "+" is never shown. "-0.00" is not a loss.
        val sign = if (number.signum() < 0 && number.abs() >= BigDecimal("0.005")) MINUS else ""
        return FigureText("$sign$prefix${grouped(number.abs(), decimals ?: 2)}$tail", true)
    }

    /** The numeric overload; formats [value] through its string form. */
    fun format(
        value: Number,
        prefix: String = "",
        suffix: String = "",
        decimals: Int? = null,
    ): FigureText = format(value.toString(), prefix, suffix, decimals)

    /**
     * The symbol of a currency in [Cash]'s table, or empty where it has none;
     * [moneySuffix] then supplies its code.
     */
    fun moneyPrefix(currency: String?): String = Cash.symbol(currency).orEmpty()

    fun moneySuffix(currency: String?): String = if (Cash.symbol(currency) != null) "" else Cash.code(currency)

    fun money(value: String?, currency: String?): String? =
        value?.takeIf(String::isNotBlank)?.let {
            format(it, prefix = moneyPrefix(currency), suffix = moneySuffix(currency), decimals = 2).text
        }

    fun limitSize(value: String?, currency: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val amount = raw.toBigDecimalOrNull() ?: return format(
            raw,
            prefix = moneyPrefix(currency),
            suffix = moneySuffix(currency),
        ).text
        return format(
            amount.abs().toPlainString(),
            prefix = moneyPrefix(currency),
            suffix = moneySuffix(currency),
            decimals = 2,
        ).text
    }

    fun percent(value: String?): String? = value?.takeIf(String::isNotBlank)?.let { format(it, suffix = "%").text }

    /**
     * Turns a catalogue code into words, each with a capital first letter.
     */
    fun packageName(code: String?): String? =
        code?.takeIf(String::isNotBlank)
            ?.split('_')
            ?.filter(String::isNotEmpty)
            ?.joinToString(" ") { word ->
                if (word == "" || word == "") word
                else word.first().uppercase() + word.drop(1).lowercase(Locale.ENGLISH)
            }

    private val IST = ZoneId.of("Asia/Kolkata")
    private val DAY = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
    private val CLOCK = DateTimeFormatter.ofPattern("", Locale.ENGLISH)

    /**
     * The time of a scan in IST, with the day given as "Today" when it falls
     * on the same IST day as [now].
     */
    fun lastScanIst(iso: String?, now: Instant = Instant.now()): String? {
        if (iso == null) return null
        val at = try {
            Instant.parse(iso)
        } catch (e: Throwable) {
            return null
        }
        val day = at.atZone(IST).format(DAY)
        val today = now.atZone(IST).format(DAY)
        return "${if (day == today) "Today" else day}, ${at.atZone(IST).format(CLOCK)}"
    }

    /**
     * 1 up, -1 down, 0 quiet.
     */
    fun tone(value: String?): Int {
        val n = value?.trim()?.toBigDecimalOrNull() ?: return 0
        if (n.abs() < BigDecimal("0.005")) return 0
        return n.signum()
    }
}
