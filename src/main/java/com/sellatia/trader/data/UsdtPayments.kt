/*
 * Turns the payment API's JSON into UsdtConfig and UsdtIntent values and derives what the buy
 * screen shows from them. config and intent build the models, stage maps an intent's status to a
 * UsdtStage, secondsLeft feeds countdown to render the time left, hashLooksValid and hashHint
 * support typing a transaction hash, and friendly turns failures into user copy. The object holds
 * no mutable state, so its functions can be called in any order. The private str and exact readers
 * treat absent, JSON-null and blank values as null.
 */
package com.sellatia.trader.data

import java.math.BigDecimal
import java.time.Instant
import org.json.JSONObject

/**
 * Pure logic for the On-chain (USDT) buy screen: parsing, confirmation-state
 * mapping, the countdown, hash validation and friendly error copy.
 */
object UsdtPayments {

    /** Interval at which the intent is polled. */
    const val POLL_MS = 10_000L

    /**
     * Network rows that are not objects, or that lack a network or an address, are dropped instead
     * of failing the whole config; a missing networks array gives an empty list.
     */
    fun config(body: JSONObject): UsdtConfig {
        val rows = body.optJSONArray("networks")
        val networks = (0 until (rows?.length() ?: 0)).mapNotNull { i ->
            val row = rows?.optJSONObject(i) ?: return@mapNotNull null
            val network = row.str("network") ?: return@mapNotNull null
            UsdtNetworkOption(
                network = network,
                chain = row.str("chain") ?: network,
                address = row.str("address") ?: return@mapNotNull null,
                feeNote = row.str("feeNote"),
            )
        }
        // enabled and autoVerify default to false when absent; intentMinutes is null when the key
        // is absent or JSON null, while a non-numeric value reads as 0 through optInt.
        return UsdtConfig(
            enabled = body.optBoolean("enabled", false),
            autoVerify = body.optBoolean("autoVerify", false),
            networks = networks,
            intentMinutes = if (body.has("intentMinutes") && !body.isNull("intentMinutes"))
                body.optInt("intentMinutes") else null,
            notice = body.str("notice"),
        )
    }

    /** Accepts the row either nested under `intent` or flat at top level. */
    fun intent(body: JSONObject): UsdtIntent {
        val o = body.optJSONObject("intent") ?: body
        // A missing id or address makes getString throw, and a missing amount throws
        // IllegalArgumentException, so a malformed row never yields an intent; a missing status
        // counts as PENDING.
        return UsdtIntent(
            id = o.getString("id"),
            planCode = o.optString("planCode"),
            network = o.optString("network"),
            chain = o.str("chain") ?: o.optString("network"),
            address = o.getString("address"),
            amountUsdt = o.exact("amountUsdt") ?: throw IllegalArgumentException("Payment has no amount"),
            listPriceUsd = o.exact("listPriceUsd"),
            creditUsd = o.exact("creditUsd"),
            status = o.optString("status", "PENDING"),
            txHash = o.str("txHash"),
            expiresAt = o.str("expiresAt"),
            confirmedAt = o.str("confirmedAt"),
        )
    }

    /**
     * Keeps the API's figure verbatim. Numbers go through BigDecimal so they are
     * never reformatted as doubles.
     */
    private fun JSONObject.exact(key: String): String? {
        if (!has(key) || isNull(key)) return null
        // A Number is rendered through BigDecimal's plain form, so a Double 1.0E-7 becomes
        // 0.00000010 instead of scientific notation; a blank string gives null.
        return when (val raw = get(key)) {
            is String -> raw.trim().takeIf { it.isNotBlank() }
            is Number -> BigDecimal(raw.toString()).toPlainString()
            else -> raw.toString()
        }
    }

    /**
     * Any status other than the four named ones, PENDING included, maps to WAITING.
     */
    fun stage(intent: UsdtIntent): UsdtStage = when (intent.status) {
        "CONFIRMED" -> UsdtStage.PAID
        "REJECTED" -> UsdtStage.REJECTED
        "EXPIRED" -> UsdtStage.EXPIRED
        "SUBMITTED" -> UsdtStage.CHECKING
        else -> UsdtStage.WAITING
    }

    /** Null means there is no usable deadline, so no countdown is shown. */
    fun secondsLeft(expiresAt: String?, now: Instant): Long? {
        if (expiresAt == null) return null
        val end = runCatching { Instant.parse(expiresAt) }.getOrNull() ?: return null
        // Example: an end at epoch second 1000 and now at 575 gives 425; a passed deadline gives
        // 0, never a negative count, and an unparsable value gives null.
        return maxOf(0L, end.epochSecond - now.epochSecond)
    }

    /** 47:05 under an hour, 1:02:10 above it. */
    fun countdown(seconds: Long): String {
        // Example: 3730 seconds gives h 1, m 2, s 10, so 1:02:10; 425 seconds gives 7:05.
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /**
     * Loose local check only: 10 to 100 characters after trimming, with no
     * whitespace inside.
     */
    fun hashLooksValid(text: String): Boolean {
        val h = text.trim()
        // A 64-character transaction ID passes; anything shorter than 10 characters or containing
        // a space fails.
        return h.length in 10..100 && h.none { it.isWhitespace() }
    }

    fun hashHint(network: String): String =
        if (network == "TRC20") "Transaction ID — 64 letters and numbers"
        else "Transaction hash — starts with 0x"

    /** User-facing copy for an error, keyed off the API's error codes. */
    fun friendly(error: Throwable): String {
        // Known backend codes are checked first, then the offline case, then the error's own
        // message, and a generic line is used when that message is null or blank.
        val code = (error as? ClientError.Backend)?.code
        when (code) {
            "USDT_BUSY" ->
                return "Many people are paying right now. Wait a moment and try again — nothing was reserved."
            "TX_ALREADY_USED" ->
                return "This transaction was already used for another payment. Check the hash, or message NORDAX support."
            "USDT_PAYMENTS_OFF" ->
                return "USDT payments are not switched on yet. Use \"Request plan\" below and the NORDAX team will contact you."
            "NETWORK_NOT_OFFERED" ->
                return "That network is not offered right now. Choose the other one."
        }
        if (error is ClientError.Offline) {
            return "NORDAX is unreachable right now. Your payment is safe — this screen checks again by itself."
        }
        return error.message?.takeIf { it.isNotBlank() }
            ?: "The payment could not be checked. Please try again."
    }

    /**
     * Absent, JSON-null and whitespace-only values all read as null; other values come back
     * trimmed.
     */
    private fun JSONObject.str(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().takeIf { it.isNotEmpty() }
    }
}
