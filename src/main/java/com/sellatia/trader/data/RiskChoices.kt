package com.sellatia.trader.data

import com.sellatia.trader.core.Cash
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The three public risk choices, and the record-linked money math.
 *
 *  • Users pick risk per trade from three labels (Safe / Balanced / Growth).
 *  • Money figures are derived from % × the user's own equity; with no equity,
 *    no amount is produced.
 *  • The published track record is only quoted when [TrackRecords.quotable]
 *    accepts it.
 */
object RiskChoices {

    /** The recommended amount (the middle choice, and KAVIX's own default). */
    const val RECOMMENDED_PCT = 1.0

    const val DEFAULT_DAILY_LOSS_PCT = 3.0

    const val DEFAULT_WEEKLY_LOSS_PCT = 6.0

    /** Labels that explain what a figure is, without implying a guaranteed
     *  future path. */
    const val RECORD_SOON = "Record publishing soon"
    const val NOT_A_PROMISE = "measured on real accounts · not a promise"
    const val MEASURED_NOTE = "measured, not guaranteed"

    /** The three choices — label, %, one plain effect line, and whether the
     *  plan cap allows it. */
    fun choices(planCap: Double?): List<RiskChoice> {
        val max = RiskPlanRules.cap(planCap)
        // The 1e-9 slack keeps floating-point error from disallowing a choice whose % equals the
        // cap, e.g. a cap that works out to 0.4999999999 still allows Safe at 0.5.
        return listOf(
            RiskChoice("SAFE", "Safe", 0.5, "Small steps", recommended = false, allowed = max + 1e-9 >= 0.5),
            RiskChoice("BALANCED", "Balanced", RECOMMENDED_PCT, "KAVIX default", recommended = true, allowed = max + 1e-9 >= RECOMMENDED_PCT),
            RiskChoice("GROWTH", "Growth", 2.0, "Bigger swings", recommended = false, allowed = 1e-9 + max >= 2.0),
        )
    }

    /** The choice to pre-select. If a % is already saved (within 0.05), hand
     *  back that one; otherwise default to the recommended choice. Only allowed
     *  choices are considered, unless none is allowed. */
    fun selected(choices: List<RiskChoice>, savedPct: Double?): RiskChoice {
        // When no choice is allowed, every choice is considered again, so a non-empty list always
        // yields a pick. An empty list throws.
        val allowedChoices = choices.filter { it.allowed }.ifEmpty { choices }
        if (savedPct != null) {
            // A 0.05 tolerance absorbs stored rounding, e.g. a saved 0.98 matches Balanced at 1.0.
            allowedChoices.firstOrNull { kotlin.math.abs(it.pct - savedPct) < 0.05 }?.let { return it }
            // Saved value not among the allowed choices → land on the nearest allowed one.
            return allowedChoices.minByOrNull { kotlin.math.abs(it.pct - savedPct) } ?: allowedChoices.first()
        }
        // With no recommended choice among the allowed ones, the last allowed one is used. If only
        // Safe is allowed, that is Safe.
        return allowedChoices.firstOrNull { it.recommended } ?: allowedChoices.last()
    }

    /** % × the user's own equity, rounded to cents. Null when equity is
     *  missing/zero — we then show the % only, NEVER a fabricated amount. */
    fun money(equity: Double?, pct: Double): Double? {
        // Zero or negative equity is treated like missing equity.
        val eq = equity?.takeIf { it > 0 } ?: return null
        // Equity 2500 at 1.0% gives 25.0.
        return round2(eq * pct / 100.0)
    }

    /** The real-account bucket of the published track record — non-null ONLY
     *  when [TrackRecords.quotable] accepts it. */
    fun measured(record: TrackRecord?): TrackRecordBucket? {
        record ?: return null
        // Only the real-account bucket is ever quoted, and only if the whole record passes the
        // check.
        return record.real.takeIf { TrackRecords.quotable(record, it) }
    }

    /** Amount of a typical WINNER at this risk level — the measured average win
     *  R × the user's own risk. Null when there's no quotable positive average
     *  win or the risk amount isn't positive. */
    fun measuredAvgWin(riskMoney: Double?, record: TrackRecord?): Double? {
        // Worked example: a risk of 25.0 with avgWinR 1.8 gives 45.0. A zero or negative average
        // win gives null.
        val winR = measured(record)?.avgWinR?.takeIf { it > 0 } ?: return null
        return riskMoney?.takeIf { it > 0 }?.let { round2(it * winR) }
    }

    /** Amount of a typical LOSER at this risk level — the measured average
     *  loss magnitude (|avgLossR|) × the user's own risk. Same math as
     *  [measuredAvgWin]. */
    fun measuredAvgLoss(riskMoney: Double?, record: TrackRecord?): Double? {
        // The loss R is made positive first, so the result is a positive amount: avgLossR −1.0 at
        // a risk of 25.0 gives 25.0.
        val lossR = measured(record)?.avgLossR?.let { kotlin.math.abs(it) }?.takeIf { it > 0 } ?: return null
        return riskMoney?.takeIf { it > 0 }?.let { round2(it * lossR) }
    }

    /** One real-account record line from the published win rate and per-trade R.
     *  Null when there's no quotable record. */
    fun recordLine(record: TrackRecord?): String? {
        val r = measured(record) ?: return null
        val parts = listOfNotNull(
            r.winRatePct?.let { "${DecimalFormat("0.#", DecimalFormatSymbols(Locale.ENGLISH)).format(it)}% won" },
            r.avgWinR?.let { "avg win ${TrackRecords.r(it)}" },
            r.avgLossR?.let { "avg loss ${TrackRecords.r(it)}" },
        )
        // The record is non-null here because measured returned a bucket.
        return "KAVIX real-account record, last ${record!!.days} days: ${parts.joinToString(" · ")}"
    }

    /** Fallback line when there's no quotable record. Distinguishes "no record
     *  published yet" from "not enough real-account trades yet". */
    fun noRecordLine(record: TrackRecord?): String =
        if (record == null)
            "No measured record published yet. KAVIX quotes real results only — never a planned multiple."
        else
            "Not enough closed real-account trades yet to quote a rate (${record.real.trades} so far, ${record.minimumTrades} needed). KAVIX quotes real results only — never a planned multiple."

    /** The record's win rate on its own (e.g. "56%"), or null when there's no
     *  quotable number. */
    fun winRateText(record: TrackRecord?): String? {
        val pct = measured(record)?.winRatePct ?: return null
        // Locale.ENGLISH keeps '.' as the decimal separator on every device. "0.#" turns 56.0 into
        // "56" and 56.34 into "56.3".
        return "${DecimalFormat("0.#", DecimalFormatSymbols(Locale.ENGLISH)).format(pct)}%"
    }

    /** The win rate as a 0..1 fraction, or null when there's no quotable record. */
    fun winFraction(record: TrackRecord?): Float? {
        val pct = measured(record)?.winRatePct ?: return null
        // Out-of-range published rates are clamped, e.g. 105 becomes 1.0.
        return (pct / 100.0).coerceIn(0.0, 1.0).toFloat()
    }

    /** The published record in plain words, e.g. "real MT5 accounts · last 45 days · 120 trades",
     *  plus "W won / L lost" when both counts are present. Null when there's no quotable record. */
    fun heroLine(record: TrackRecord?): String? {
        val b = measured(record) ?: return null
        // Non-null for the same reason as in recordLine.
        val parts = mutableListOf("real MT5 accounts", "last ${record!!.days} days", "${b.trades} trades")
        val wins = b.wins; val losses = b.losses
        if (wins != null && losses != null) parts.add("$wins won / $losses lost")
        return parts.joinToString(" · ")
    }

    /** Net amount of the published record at THIS risk level — the record's
     *  measured net R × the user's risk. Null when there's no quotable record
     *  or the risk amount isn't positive. */
    fun measuredNet(riskMoney: Double?, record: TrackRecord?): Double? {
        // Net R may be negative, so the amount can be a loss.
        val netR = measured(record)?.netR ?: return null
        return riskMoney?.takeIf { it > 0 }?.let { round2(it * netR) }
    }

    /**
     * "Net at this risk level" for a chosen risk.
     *
     * Precedence:
     *  1. the server's published net, when its risk % (or, if absent, the saved %)
     *     matches the picked % within 0.05;
     *  2. otherwise the measured net R replay ([measuredNet]).
     */
    fun netAtThisRisk(
        riskMoney: Double?,
        pickedPct: Double,
        savedPct: Double?,
        record: TrackRecord?,
        server: ServerRecordPreview?,
    ): Double? {
        if (server != null) {
            // When the server omits its risk %, its net is assumed to belong to the saved %.
            val serverPct = server.riskPerTradePct ?: savedPct
            if (serverPct != null && kotlin.math.abs(serverPct - pickedPct) < 0.05) {
                // The server's net is used even when riskMoney is null.
                return round2(server.netUsd)
            }
        }
        return measuredNet(riskMoney, record)
    }

    /**
     * The server's published sums from its `preview` block
     * (`preview.record`: { netAtThisRisk(Amount), currency, riskPerTradePct }).
     *
     * Accepts a body with `preview` at the top level or under `profile.preview`.
     * Returns null when neither carries a record with a net value.
     */
    fun serverPreview(body: JSONObject?): ServerRecordPreview? {
        // A top-level preview wins over profile.preview.
        val preview = body?.optJSONObject("preview")
            ?: body?.optJSONObject("profile")?.optJSONObject("preview")
            ?: return null
        // Without a record object there is no preview, even if the preview carries a currency.
        val record = preview.optJSONObject("record") ?: return null
        // The net may come under any of these names. A record without any of them is "not published" (null).
        val netUsd = record.serverPreviewNumber("netAtThisRisk")
            ?: record.serverPreviewNumber("netAtThisRiskAmount")
            ?: record.serverPreviewNumber("netUsdAtThisRisk")
            ?: return null
        // Currency from the record, else from the preview; a string "null" there reads as missing.
        val currency = record.takeIf { it.has("currency") && !it.isNull("currency") }
            ?.optString("currency")?.trim()?.takeIf { it.isNotEmpty() }
            ?: preview.optString("currency")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        val riskPct = record.serverPreviewNumber("riskPerTradePct")
            ?: record.serverPreviewNumber("riskPct")
            ?: (preview.opt("riskPerTradePct") as? Number)?.toDouble()
        return ServerRecordPreview(netUsd = netUsd, riskPerTradePct = riskPct, currency = currency)
    }

    /** A `preview.record` field as a finite Double (a number or a numeric string),
     *  or null when it's missing, null, unparsable or not finite. */
    private fun JSONObject.serverPreviewNumber(key: String): Double? {
        // JSON null is rejected before any string parsing.
        if (!has(key) || isNull(key)) return null
        val value = opt(key)
        return ((value as? Number)?.toDouble()
            ?: optString(key).trim().toDoubleOrNull())
            ?.takeIf { it.isFinite() }
    }

    /** Detail text when there's no quotable record: what's missing before a
     *  win rate can be quoted. */
    fun noRecordDetail(record: TrackRecord?): String =
        if (record == null)
            "KAVIX shows its real-account win rate here as soon as the record is published. Until then, no number is shown."
        else
            "${record.real.trades} real-account trades so far — ${record.minimumTrades} needed before KAVIX quotes a win rate."

    /** Money strings: amounts use the account currency's symbol when there is one,
     *  otherwise the amount followed by the currency code. An amount that rounds
     *  to zero gets no sign. */
    fun headlineMoney(value: Double, currency: String, signed: Boolean = false): String {
        val abs = kotlin.math.abs(value)
        // Amounts of 10 or more show whole units: 1234.5 becomes "1,235" under HALF_UP. Smaller
        // amounts keep cents: 4.5 becomes "4.50".
        val pattern = if (abs >= 10) "#,##0" else "#,##0.00"
        val f = DecimalFormat(pattern, DecimalFormatSymbols(Locale.ENGLISH))
        f.roundingMode = RoundingMode.HALF_UP
        val amount = f.format(abs)
        val symbol = Cash.symbol(currency)
        val sign = when {
            // The sign is only added when the formatted digits are non-zero, so −0.004 prints
            // "0.00" unsigned. The minus is U+2212, not a hyphen.
            value < 0 && amount.any { it in '1'..'9' } -> "−"
            signed && value > 0 && amount.any { it in '1'..'9' } -> "+"
            else -> ""
        }
        // Without a symbol, the currency code follows the amount, e.g. "12.00 XYZ".
        return if (symbol != null) "$sign$symbol$amount" else "$sign$amount ${Cash.code(currency)}"
    }

    /** Is this choice the user's current per-trade risk (within 0.05)? A null
     *  saved value is never current. */
    fun isCurrent(pct: Double, savedPct: Double?): Boolean =
        savedPct != null && kotlin.math.abs(pct - savedPct) < 0.05

    /** A risk % as text: whole numbers without decimals, otherwise one decimal place. */
    fun pctText(pct: Double): String =
        if (pct % 1.0 == 0.0) "${pct.toInt()}%"
        else "${((10 * pct).roundToInt() / 10.0)}%"

    /** Round to 2 decimal places. */
    private fun round2(v: Double): Double = Math.round(v * 100) / 100.0
}
