package com.sellatia.trader.data

import java.math.RoundingMode

/**
 * The warning a member must confirm before closing a position KAVIX AI opened.
 *
 * A position counts as KAVIX AI's when an order with an autopilot entry idempotency key
 * (prefix [AUTOPILOT_ORDER_KEY_PREFIX]) carries its position id — see [kavixAiPositionIds].
 */
object AiCloseWarning {
    /**
     * Matched with a case-sensitive startsWith, e.g. "ap-order-42"; changing it stops existing
     * keys from being recognised.
     */
    const val AUTOPILOT_ORDER_KEY_PREFIX = "ap-order"

    /** Whether an order's idempotency key marks an autopilot entry order. */
    fun isAutopilotEntryOrder(idempotencyKey: String?): Boolean =
        idempotencyKey != null && idempotencyKey.startsWith(AUTOPILOT_ORDER_KEY_PREFIX)

    /**
     * (position id, idempotency key) pairs → the set of non-blank position ids whose order
     * is an autopilot entry.
     */
    fun kavixAiPositionIds(orders: List<Pair<String?, String?>>): Set<String> =
        orders.mapNotNull { (positionId, key) ->
            positionId?.takeIf { it.isNotBlank() && isAutopilotEntryOrder(key) }
        }.toSet()

    /** Short trade number: an all-digit id as is, otherwise up to 8 characters before the first dash. */
    fun tradeNumber(id: String): String =
        if (id.all { it.isDigit() }) id else id.substringBefore('-').take(8)

    /**
     * Whether the stop sits at or beyond the entry on the profit side (BUY: stop >= entry,
     * otherwise stop <= entry). Unreadable or non-positive prices count as not protecting.
     */
    fun stopProtectsEntry(side: String, entry: String?, stop: String?): Boolean {
        // Trimmed first so " 1.2 " still reads; a null or unreadable price returns false.
        val entryPrice = entry?.trim()?.toBigDecimalOrNull() ?: return false
        val stopPrice = stop?.trim()?.toBigDecimalOrNull() ?: return false
        // A zero or negative stop never protects, even on a SELL where it would be <= entry.
        if (stopPrice.signum() <= 0) return false
        // compareTo ignores scale, so "1.10" equals "1.1". Any side other than BUY is checked as a
        // sell: entry 1.2000, stop 1.1950 protects.
        return if (side.equals("BUY", ignoreCase = true)) stopPrice >= entryPrice else stopPrice <= entryPrice
    }

    /**
     * The confirmation to show before [position] is closed, or null to close without asking —
     * the position is not KAVIX AI's. [pnl] is the current P/L text, null when there is no
     * live quote.
     */
    fun forClose(
        position: OpenPosition,
        kavixAiIds: Set<String>,
        pnl: String?,
        half: Boolean = false,
    ): Warning? {
        // Positions without an autopilot entry order close with no dialog.
        if (position.id !in kavixAiIds) return null
        // Rounded to 2 places half up, e.g. "0.125" becomes "0.13"; an unreadable quantity is
        // shown as given.
        val lots = position.openQuantity.toBigDecimalOrNull()
            ?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: position.openQuantity
        val entry = position.averageEntryPrice
        val shield =
            if (stopProtectsEntry(position.side, entry, position.stopLoss)) {
                " Its stop already protects the entry."
            } else ""
        val quote = if (pnl != null) " P/L now $pnl." else " P/L now: no live quote."
        // "12345" stays whole and "a1b2c3d4e5-x" gives "a1b2c3d4". An empty id passes the
        // all-digit test, so the title ends in a bare "#".
        val n = tradeNumber(position.id)
        val title = if (half) "Close half of KAVIX AI trade #$n?" else "Close KAVIX AI trade #$n?"
        val confirmLabel = if (half) "Close half anyway" else "Close anyway"
        val question = if (half) "Close half anyway?" else "Close it anyway?"
        return Warning(
            title = title,
            text =
                "${position.side.uppercase()} $lots ${position.symbol} was opened by KAVIX AI " +
                    "with its own stop loss and take profit.$shield KAVIX AI manages this exit " +
                    "itself: it moves the stop to protect the entry on the way and closes at " +
                    "the stop, the take profit or the time limit. Closing winners early by " +
                    "hand while losses run to the stop is the main way KAVIX accounts lose " +
                    "money.$quote $question",
            ok = confirmLabel,
        )
    }

    /** Title, text, confirm label and cancel label of the dialog. */
    data class Warning(
        val title: String,
        val text: String,
        val ok: String,
        val cancel: String = "Cancel",
    )
}
