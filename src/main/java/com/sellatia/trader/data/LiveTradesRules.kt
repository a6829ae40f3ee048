package com.sellatia.trader.data

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure rules for the open-trades screen: poll cadence, ordering, provenance
 * of each position and the text shown for positions, orders and the account.
 * The ViewModel only polls; every decision lives here.
 */
object LiveTradesRules {

    /** Poll interval of the live positions list. */
    const val REFRESH_MS = 4_000L

    /** Account figures refresh once every this many [REFRESH_MS] ticks. */
    const val ACCOUNT_EVERY_TICKS = 2

    /**
     * Poll delays after consecutive degraded readings; past the end of the
     * array the last entry is reused.
     */
    private val METAAPI_BACKOFF_MS = longArrayOf(30_000L, 60_000L)

    /** Poll interval while the MetaApi reading is healthy. */
    const val METAAPI_REFRESH_MS = 15_000L

    /**
     * Account figures refresh once every this many [METAAPI_REFRESH_MS] ticks
     * (about every 2 minutes).
     */
    const val METAAPI_ACCOUNT_EVERY_TICKS = 8

    /**
     * Poll delay after [failures] back-to-back degraded readings: [METAAPI_REFRESH_MS]
     * when there are none, otherwise the matching [METAAPI_BACKOFF_MS] entry.
     */
    fun metaApiDelay(failures: Int): Long =
        if (failures <= 0) METAAPI_REFRESH_MS
        else METAAPI_BACKOFF_MS[
            (failures - 1).coerceAtMost(METAAPI_BACKOFF_MS.size - 1)
        ]

    /**
     * Newest opened first; a missing or unreadable `openedAt` sorts last. Ties
     * are broken by the numeric ticket, then the ticket text, both descending.
     */
    fun sorted(positions: List<BrokerPositionPreview>): List<BrokerPositionPreview> =
        positions.sortedWith(
            compareByDescending<BrokerPositionPreview> { it.openedAt?.let(::epochMillis) ?: Long.MIN_VALUE }
                .thenByDescending { it.ticket.toLongOrNull() ?: Long.MIN_VALUE }
                .thenByDescending { it.ticket },
        )

    /** Provenance of an open position, derived from its MT5 comment and magic number. */
    enum class Source(val label: String) {
        KAVIX_RULES("KAVIX Rules"),
        AI("AI"),
        MANUAL("Manual"),
    }

    /** Magic number KAVIX stamps on its own MetaApi-routed orders. */
    const val KAVIX_METAAPI_MAGIC = "2609770"

    /**
     * Matched case-insensitively at the start of the trimmed comment. If the comment also contains
     * "rules", the position counts as KAVIX_RULES.
     */
    const val KAVIX_ORDER_COMMENT_PREFIX = "KAVIXAI-"

    /**
     * Returns null only when both fields are absent. A blank but present comment or magic still
     * yields a source, usually MANUAL.
     */
    fun source(position: BrokerPositionPreview): Source? {
        val comment = position.comment?.trim()
        val magic = position.magic?.trim()
        // Neither signal present: provenance can't be established.
        if (comment == null && magic == null) return null
        // KAVIX_RULES must be tested before AI, because every rules comment also carries the KAVIX
        // prefix and would otherwise be labelled AI.
        return when {
            // A KAVIX-prefixed comment that mentions "rules".
            comment != null &&
                comment.contains("rules", ignoreCase = true) &&
                comment.startsWith(KAVIX_ORDER_COMMENT_PREFIX, ignoreCase = true) -> Source.KAVIX_RULES
            // Any other KAVIX order: KAVIX comment prefix or KAVIX magic.
            comment?.startsWith(KAVIX_ORDER_COMMENT_PREFIX, ignoreCase = true) == true ||
                (magic != null && magic == KAVIX_METAAPI_MAGIC) -> Source.AI
            // No KAVIX prefix and no KAVIX magic: opened by hand.
            else -> Source.MANUAL
        }
    }

    fun title(position: BrokerPositionPreview) =
        "${position.symbol} · ${position.side} ${position.volume}"

    /** Open → current price while the feed prices the symbol; open price alone otherwise. */
    fun prices(position: BrokerPositionPreview): String? =
        position.currentPrice?.let { "${position.openPrice} → $it" } ?: position.openPrice

    /** "SL … · TP … · 09:42 · swap +1.20"; open time and swap are skipped when missing, swap also when zero. */
    fun levels(position: BrokerPositionPreview, zone: ZoneId = ZoneId.systemDefault()): String =
        listOfNotNull(
            position.stopLoss?.let { "SL $it" } ?: "no SL",
            position.takeProfit?.let { "TP $it" } ?: "no TP",
            position.openedAt?.let { clock(it, zone) },
            position.swap?.toDoubleOrNull()?.takeIf { it != 0.0 && it.isFinite() }?.let { "swap ${signed(it)}" },
        ).joinToString(" · ")

    /**
     * Null for a missing, non-numeric or non-finite value, so callers can hide the field.
     */
    fun money(value: String?, currency: String?) =
        value?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }?.let { RiskReward.money(it, currency, true) }

    /**
     * Sum of every open position's readable floating P/L; null when no
     * position carries a readable `profit`.
     */
    fun floatingTotal(positions: List<BrokerPositionPreview>): Double? {
        // Non-numeric, NaN and infinite profits are dropped so one bad value can't turn the whole
        // total into NaN.
        val readable = positions.mapNotNull { it.profit?.toDoubleOrNull()?.takeIf { p -> p.isFinite() } }
        return if (readable.isEmpty()) null else readable.sum()
    }

    /**
     * Account-stats strip (balance/equity/margin/free margin/margin level).
     * Only readable fields produce an entry; empty when there are no figures.
     */
    fun headerFields(figures: BrokerFigures?, currency: String?): List<Pair<String, String>> {
        if (figures == null) return emptyList()
        fun amount(value: String?) =
            value?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }?.let { RiskReward.money(it, currency) }
        return listOfNotNull(
            amount(figures.balance)?.let { "Balance" to it },
            amount(figures.equity)?.let { "Equity" to it },
            amount(figures.usedMargin)?.let { "Margin" to it },
            amount(figures.freeMargin)?.let { "Free margin" to it },
            figures.marginLevel?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }?.let {
                "Margin level" to "${DecimalFormat("#,##0.0", SYMBOLS).format(it)}%"
            },
        )
    }

    fun openCount(count: Int) = "$count open"

    /**
     * Empty-state line: "No open trades" alone, or — with autopilot on —
     * "No open trades · Autopilot is scanning (last scan 09:42)".
     */
    fun emptyLine(
        autopilotActive: Boolean,
        lastScanAt: String?,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = buildString {
        append("No open trades")
        if (autopilotActive) {
            append(" · Autopilot is scanning")
            // A null lastScanAt ends the line after "Autopilot is scanning". An unparsable one
            // drops only the parenthesis.
            clock(lastScanAt ?: return@buildString, zone)?.let { append(" (last scan $it)") }
        }
    }

    /**
     * Freshness line on the open-trades screen. [reconnecting] overrides any
     * "updated" wording.
     */
    fun status(
        updatedAt: Long?,
        now: Long,
        reconnecting: Boolean,
    ): String = when {
        // Checked first, so a stale updatedAt never shows while reconnecting.
        reconnecting -> "Reconnecting…"
        updatedAt == null -> "Live · reading…"
        else -> when (val age = ((now - updatedAt) / 1000).coerceAtLeast(0)) {
            // Age is floored to whole seconds, and a future updatedAt clamps to 0, reading "just
            // now". For example, 59_999 ms gives "59 s ago" and 125_000 ms gives "2 min ago".
            0L -> "Live · updated just now"
            in 1..59 -> "Live · updated $age s ago"
            else -> "Live · updated ${age / 60} min ago"
        }
    }

    /** "Buy Limit 0.05 at 1.0850 · SL 1.0790 · TP 1.0920" — one working order as a single line. */
    fun orderLine(order: PendingOrderPreview): String = listOfNotNull(
        "${order.orderType.replace('_', ' ')} ${order.volume} at ${order.price}",
        order.stopLoss?.let { "SL $it" },
        order.takeProfit?.let { "TP $it" },
    ).joinToString(" · ")

    /**
     * Null when iso isn't parsable as an Instant. The time is rendered in [zone] as 24-hour
     * "HH:mm".
     */
    fun clock(iso: String, zone: ZoneId = ZoneId.systemDefault()): String? =
        runCatching { Instant.parse(iso).atZone(zone).format(CLOCK) }.getOrNull()

    /**
     * Same parsing rule as [clock], with the full date and seconds.
     */
    fun stamp(iso: String, zone: ZoneId = ZoneId.systemDefault()): String? =
        runCatching { Instant.parse(iso).atZone(zone).format(STAMP) }.getOrNull()

    /**
     * Null for unparsable input, which [sorted] maps to Long.MIN_VALUE so the position sorts last.
     */
    private fun epochMillis(iso: String): Long? =
        runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()

    /**
     * Negatives use the U+2212 minus sign rather than a hyphen: 1.2 gives "+1.20" and -0.5 gives
     * "−0.50".
     */
    private fun signed(value: Double): String =
        DecimalFormat("+0.00;−0.00", SYMBOLS).format(value)

    /**
     * A fixed English locale keeps '.' as the decimal point and ',' for grouping on every device,
     * so margin level 1234.56 shows as "1,234.6%".
     */
    private val SYMBOLS = DecimalFormatSymbols(Locale.ENGLISH)
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
    private val STAMP = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm:ss", Locale.ENGLISH)
}
