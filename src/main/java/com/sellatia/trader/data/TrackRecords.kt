/*
 * Turns a backend JSON payload into a TrackRecord and renders its buckets as display text. parse
 * unwraps the optional trackRecord object and builds the overall real bucket plus per-family
 * buckets through bucket, which reads values with the lenient int and double helpers. A missing or
 * invalid real bucket makes the whole result null. line, detail and bucketForPlan all consult
 * quotable, which requires minimumTrades and a win rate. r and pctText format numbers with English
 * symbols, so the output does not vary with the device locale.
 */
package com.sellatia.trader.data

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * Builds the real-account track record from the backend payload
 * (`{windowDays|days, minimumTrades, real:{…}, realByPlanFamily:{…}}`, optionally
 * wrapped in `trackRecord`). Without a usable `real` bucket there is no
 * [TrackRecord] at all.
 */
object TrackRecords {

    const val NOTE =
        "Past results. Not a guarantee of future profit. Trading involves risk of loss."

    /**
     * The default window in days, also used as the fallback targetSample and as the threshold for
     * inferring extended.
     */
    private const val USUAL_WINDOW_DAYS = 30

    fun parse(body: JSONObject): TrackRecord? {
        val root = body.optJSONObject("trackRecord") ?: body
        val real = bucket(root.optJSONObject("real")) ?: return null
        val byFamily = mutableMapOf<String, TrackRecordBucket>()
        root.optJSONObject("realByPlanFamily")?.let { familiesJson ->
            for (key in familiesJson.keys()) {
                // A family whose bucket fails validation is skipped, so one bad family never
                // aborts the whole parse.
                familiesJson.optJSONObject(key)?.let { bucket(it) }
                    ?.let { byFamily[key] = it }
            }
        }
        // windowDays takes precedence over days when both exist, because int returns the first
        // usable name.
        val days = root.int("windowDays", "days") ?: USUAL_WINDOW_DAYS
        return TrackRecord(
            days = days,
            minimumTrades = root.int("minimumTrades") ?: 10,
            real = real,
            extended = root.optBoolean("extended", days > USUAL_WINDOW_DAYS),
            targetSample = root.int("targetSample") ?: USUAL_WINDOW_DAYS,
            byFamily = byFamily,
            disclaimer = root.optString("disclaimer", "").ifBlank { NOTE }
        )
    }

    private fun bucket(json: JSONObject?): TrackRecordBucket? {
        if (json == null) return null
        // A bucket with no readable trades count, or a negative count, is rejected outright.
        val trades = json.int("trades") ?: return null
        if (trades < 0) return null
        val wins = json.int("wins")
        // The backend rate is preferred; otherwise it is derived, so 43 wins of 58 trades gives
        // about 74.1, and zero trades derive nothing to avoid dividing by zero.
        val winRate = json.double("winRatePct")
            ?: if (wins != null && trades > 0) wins * 100.0 / trades else null
        // Invalid values are nulled one by one: a rate outside 0–100 or wins and losses above
        // trades become null, and a lost rate makes the bucket unquotable.
        return TrackRecordBucket(
            trades = trades,
            winRatePct = winRate?.takeIf { it in 0.0..100.0 },
            netR = json.double("netR"),
            avgWinR = json.double("avgWinR"),
            avgLossR = json.double("avgLossR"),
            wins = wins?.takeIf { it in 0..trades },
            losses = json.int("losses")?.takeIf { it in 0..trades }
        )
    }

    /** True when a bucket has enough real-account trades to quote at all. */
    fun quotable(record: TrackRecord, bucket: TrackRecordBucket = record.real): Boolean =
        bucket.trades >= record.minimumTrades && bucket.winRatePct != null

    /** Signed R move: `+1.2R`, `−0.4R`, `0R`. */
    fun r(value: Double): String {
        // "0.##" keeps at most two decimals with half-even rounding, so 0.004 formats as "0".
        val magnitude = DecimalFormat(
            "0.##", DecimalFormatSymbols(Locale.ENGLISH)
        ).format(abs(value))
        // The sign is dropped once rounding reaches "0", so −0.001 renders as 0R; negative values
        // use the Unicode minus sign, not a hyphen.
        val sign = when {
            value > 0 && magnitude != "0" -> "+"
            value < 0 && magnitude != "0" -> "−"
            else -> ""
        }
        return "${sign}${magnitude}R"
    }

    private fun pctText(value: Double): String =
        DecimalFormat("0.#", DecimalFormatSymbols(Locale.ENGLISH)).format(value) + "%"

    /**
     * The summary sentence, per bucket:
     * `Last 30 days, 58 real-account trades: 74% won · average win +1.2R ·
     * average loss −0.4R · net +9.6R`. Before the trade gate: `…not enough
     * real-account trades yet (N so far)`.
     */
    fun line(record: TrackRecord, bucket: TrackRecordBucket = record.real): String {
        val days = record.days
        // Only extended records add the parenthetical, which quotes targetSample, for example 30.
        val extension = if (record.extended) {
            " (fewer than ${record.targetSample} real-account trades in 30 days)"
        } else ""
        if (!quotable(record, bucket)) {
            return "Last $days days$extension: not enough real-account trades yet (${bucket.trades} so far)"
        }
        // The non-null assertion holds because quotable has already required winRatePct.
        val accuracy = pctText(bucket.winRatePct!!)
        // listOfNotNull drops missing R metrics, so with none present the sentence shows only the
        // win percentage.
        val parts = listOfNotNull(
            "$accuracy won",
            bucket.avgWinR?.let { "average win ${r(it)}" },
            bucket.avgLossR?.let { "average loss ${r(it)}" },
            bucket.netR?.let { "net ${r(it)}" }
        )
        return "Last $days days$extension" +
            ", ${bucket.trades} real-account trades: ${parts.joinToString(" · ")}"
    }

    /** Smaller definition line under a quotable record. */
    fun detail(record: TrackRecord, bucket: TrackRecordBucket = record.real): String? =
        if (quotable(record, bucket)) {
            "Real MT5 accounts only, demo and practice trades not counted · 1R = one full planned loss"
        } else null

    /**
     * Family-specific when the backend has a same-family quotable sample,
     * overall real otherwise.
     */
    fun bucketForPlan(record: TrackRecord, planCode: String?): TrackRecordBucket {
        // Any plan code not starting with GOLD_, including null, maps to the KAVIX family.
        val family = if (planCode?.startsWith("GOLD_") == true) "GOLD" else "KAVIX"
        // A missing family, or one below the trade gate, falls back to the overall real bucket.
        return record.byFamily[family]?.takeIf { quotable(record, it) } ?: record.real
    }

    /**
     * Accepts JSON numbers or numeric strings and tries names in order; toInt truncates, so "12.9"
     * becomes 12.
     */
    private fun JSONObject.int(vararg names: String): Int? =
        names.firstNotNullOfOrNull { name ->
            if (!has(name) || isNull(name)) null
            else when (val value = opt(name)) {
                is Number -> value.toInt()
                else -> optString(name).trim().toDoubleOrNull()?.toInt()
            }
        }

    private fun JSONObject.double(vararg names: String): Double? =
        names.firstNotNullOfOrNull { name ->
            if (!has(name) || isNull(name)) null
            else {
                // NaN and infinite results, whether from numbers or strings such as "NaN", are
                // discarded before any formatting.
                when (val value = opt(name)) {
                    is Number -> value.toDouble()
                    else -> optString(name).trim().toDoubleOrNull()
                }
            }?.takeIf { it.isFinite() }
        }
}
