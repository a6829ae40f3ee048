/*
 * Turns risk/reward preview JSON into typed preview models and builds the display cards for the
 * SAFE, BALANCED and GROWTH presets plus a custom card, filling any amount the server omits from
 * the balance. Typical flow: parsePreview reads the server body, cards or customCard build what is
 * shown, initialKey picks the starting selection, and saveBody or previewQuery encode the choice
 * for the server. The object holds only constants and the immutable DEFAULTS table, so its
 * functions can be called in any order.
 */
package com.sellatia.trader.data

import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.max

import org.json.JSONObject

object RiskRewards {

    /**
     * Preset keys are uppercase because parsePreview uppercases every incoming key before it is
     * compared against these constants.
     */
    const val SAFE = "SAFE"
    const val BALANCED = "BALANCED"
    const val GROWTH = "GROWTH"
    const val CUSTOM = "CUSTOM"
    const val PLAN_RISK_LIMIT = "PLAN_RISK_LIMIT"
    /**
     * Last fallback for the day stop, used when neither the server preset nor the caller supplies
     * one.
     */
    const val DEFAULT_DAY_STOP_PCT = 3.0

    /** Built-in per-trade risk and (weekly loss, weekly goal) percentages for each preset, used
     *  where the server sends none. */
    private val DEFAULTS: List<Triple<String, Double, Pair<Double, Double>>> = listOf(
        Triple(SAFE, 0.5, Pair(2.0, 5.0)),
        Triple(BALANCED, 1.0, Pair(5.0, 10.0)),
        Triple(GROWTH, 2.0, Pair(5.0, 20.0))
    )

    /**
     * Bounds for the custom weekly loss and weekly goal percentages, as Float ranges.
     */
    val CUSTOM_WEEKLY_LOSS_RANGE: ClosedFloatingPointRange<Float> = 1.0f..10.0f
    val CUSTOM_GOAL_RANGE: ClosedFloatingPointRange<Float> = 1.0f..30.0f

    /**
     * Any unrecognised key, including CUSTOM, gets the "Custom" label.
     */
    fun label(key: String): String = when (key) {
        SAFE -> "Safe"
        BALANCED -> "Balanced"
        GROWTH -> "Growth"
        else -> "Custom"
    }

    /**
     * The cap only affects the custom subtitle; preset subtitles are fixed text.
     */
    fun subtitle(key: String, cap: Double): String = when (key) {
        SAFE -> "Smallest losses, slowest pace"
        BALANCED -> "KAVIX default"
        GROWTH -> "Bigger swings"
        else -> "Your own numbers, up to ${RiskChoices.pctText(cap)}"
    }

    /**
     * Accepts a JSON number or a numeric string, so " 2.5 " gives 2.5; NaN and infinite values
     * become null, as do missing, null or unparsable fields.
     */
    private fun num(obj: JSONObject, key: String): Double? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return ((obj.opt(key) as? Number)?.toDouble() ?: obj.optString(key).trim().toDoubleOrNull())
            ?.takeIf { !it.isInfinite() && !it.isNaN() }
    }

    /**
     * Truncates toward zero, so 12.9 gives 12.
     */
    private fun optInt(obj: JSONObject, key: String): Int? = num(obj, key)?.toInt()

    /**
     * A missing, null, empty or whitespace-only field gives null; other text is returned trimmed.
     */
    private fun str(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return obj.optString(key)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Only real booleans or the strings "true" or "false", in any case, count; 1 or "yes" give
     * null.
     */
    private fun bool(obj: JSONObject, key: String): Boolean? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val raw = obj.opt(key)
        if (raw is Boolean) return raw
        return when {
            raw !is String -> null
            raw.equals("true", ignoreCase = true) -> true
            raw.equals("false", ignoreCase = true) -> false
            else -> null
        }
    }

    /** Accepts either the envelope form ({ "preview": {...} }) or the bare object form. Null when
     *  the body carries neither presets nor a balance. */
    fun parsePreview(body: JSONObject?): RiskRewardPreview? {
        // Uses the nested "preview" object when present, otherwise the body itself; a null body
        // gives null.
        val obj = body?.optJSONObject("preview") ?: body ?: return null
        val list = obj.optJSONArray("presets")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val p = arr.optJSONObject(i) ?: return@mapNotNull null
                // The key comes from "key" or else "preset"; an entry without a key or without
                // riskPerTradePct is dropped rather than failing the whole parse.
                val key = ((str(p, "key") ?: str(p, "preset")) ?: return@mapNotNull null).uppercase()
                val pct = num(p, "riskPerTradePct") ?: return@mapNotNull null
                // A preset without an "allowed" field is treated as allowed.
                RiskRewardPreset(
                    key = key,
                    riskPerTradePct = pct,
                    maxWeeklyLossPct = num(p, "maxWeeklyLossPct"),
                    objectiveWeeklyPct = num(p, "objectiveWeeklyPct"),
                    riskAmount = num(p, "riskAmount"),
                    weeklyLossAmount = num(p, "weeklyLossAmount"),
                    dayStopPct = num(p, "dayStopPct"),
                    dayStopAmount = num(p, "dayStopAmount"),
                    weeklyGoalAmount = num(p, "weeklyGoalAmount"),
                    netAtThisRisk = num(p, "netAtThisRisk"),
                    allowed = bool(p, "allowed") ?: true,
                )
            }
        }.orEmpty()
        val balance = num(obj, "balance")
        // A body with no usable presets and no balance is treated as no preview at all.
        if (list.isEmpty() && balance == null) return null
        // "selected" may be a bare key string or an object; a blank string yields a selection with
        // a null key, and any other type yields no selection.
        val selected = when (val sel = obj.opt("selected")) {
            is String -> RiskRewardSelected(sel.trim().uppercase().ifEmpty { null })
            is JSONObject -> RiskRewardSelected(
                key = (str(sel, "key") ?: str(sel, "preset"))?.uppercase(),
                riskPerTradePct = num(sel, "riskPerTradePct"),
                maxWeeklyLossPct = num(sel, "maxWeeklyLossPct"),
                objectiveWeeklyPct = num(sel, "objectiveWeeklyPct"),
                protectAfterObjective = bool(sel, "protectAfterObjective"),
                saved = bool(sel, "saved"),
            )
            else -> null
        }
        val rec = obj.optJSONObject("record")
        // Counts and net fields accept alternate names (won or wins, lost or losses, netAtThisRisk
        // or netUsdAtThisRisk); an unpublished flag defaults to false.
        val record = rec?.let {
            RiskRewardRecord(
                published = bool(it, "published") ?: false,
                winRatePct = num(it, "winRatePct"),
                trades = optInt(it, "trades"),
                won = optInt(it, "won") ?: optInt(it, "wins"),
                lost = optInt(it, "lost") ?: optInt(it, "losses"),
                netR = num(it, "netR"),
                netAtThisRisk = num(it, "netAtThisRisk") ?: num(it, "netUsdAtThisRisk"),
                avgWinR = num(it, "avgWinR"),
                avgLossR = num(it, "avgLossR"),
                avgWinAmount = num(it, "avgWinAmount"),
                avgLossAmount = num(it, "avgLossAmount"),
                windowDays = optInt(it, "windowDays"),
                label = str(it, "label"),
                disclaimer = str(it, "disclaimer"),
                method = str(it, "method"),
            )
        }
        return RiskRewardPreview(
            balance = balance,
            currency = str(obj, "currency"),
            oneR = num(obj, "oneR"),
            presets = list,
            selected = selected,
            record = record,
        )
    }

    /** Hero track record: the per-account risk-rewards record when it is published; without a
     *  preview, the caller's fallback record. */
    fun heroRecord(preview: RiskRewardPreview?, fallback: TrackRecord?): TrackRecord? {
        // The fallback is used only when there is no preview; a preview without a publishable
        // record yields null.
        if (preview == null) return fallback
        val r = preview.record ?: return null
        if (!r.published || r.winRatePct == null) return null
        // When the trade count is absent it is derived from wins plus losses, e.g. 7 won and 3
        // lost gives 10.
        val trades = r.trades ?: ((r.won ?: 0) + (r.lost ?: 0))
        return TrackRecord(
            r.windowDays ?: fallback?.days ?: 30,
            0,
            TrackRecordBucket(
                trades = trades,
                winRatePct = r.winRatePct,
                netR = r.netR,
                avgWinR = r.avgWinR,
                avgLossR = r.avgLossR,
                wins = r.won,
                losses = r.lost,
            ),
            disclaimer = r.disclaimer
                ?: "Past results. Not a guarantee of future profit. Trading involves risk of loss.",
        )
    }

    /** The preset cards to render. Server-provided numbers (preview.presets) win; missing fields
     *  are computed locally from the balance. */
    fun cards(
        preview: RiskRewardPreview?,
        balance: Double?,
        cap: Double,
        dayStopPct: Double?,
        record: TrackRecord?,
    ): List<RiskRewardCard> {
        // The preview's balance takes precedence over the caller's balance for every computed
        // amount.
        val bal = preview?.balance ?: balance
        val netR = RiskChoices.measured(record)?.netR
        // Always yields exactly three cards in DEFAULTS order; server presets with other keys are
        // ignored.
        return DEFAULTS.map { (key, defRisk, defWeekly) ->
            val server = preview?.presets?.firstOrNull { it.key == key }
            val pct = server?.riskPerTradePct ?: defRisk
            val weekly = server?.maxWeeklyLossPct ?: defWeekly.first
            val goal = server?.objectiveWeeklyPct ?: defWeekly.second
            // Day stop comes from the server preset, then the caller, then the 3.0 default.
            val day = server?.dayStopPct ?: dayStopPct ?: DEFAULT_DAY_STOP_PCT
            val risk = server?.riskAmount ?: RiskChoices.money(bal, pct)
            // Net is the risk amount times the measured netR, rounded to cents, e.g. risk 50 and
            // netR 3.456 give 172.8. Without a server verdict, allowed compares the percentage to
            // the cap with a 1e-9 tolerance, so a cap of 1.0 rejects GROWTH at 2.0.
            RiskRewardCard(
                key = key,
                label = label(key),
                subtitle = subtitle(key, cap),
                riskPerTradePct = pct,
                maxWeeklyLossPct = weekly,
                objectiveWeeklyPct = goal,
                riskAmount = risk,
                weeklyLossAmount = server?.weeklyLossAmount ?: RiskChoices.money(bal, weekly),
                weeklyGoalAmount = server?.weeklyGoalAmount ?: RiskChoices.money(bal, goal),
                dayStopPct = day,
                dayStopAmount = server?.dayStopAmount ?: RiskChoices.money(bal, day),
                net = server?.netAtThisRisk ?: if (risk != null && netR != null) round2(risk * netR) else null,
                allowed = server?.allowed ?: (pct <= cap + 1e-9),
                recommended = key == BALANCED,
            )
        }
    }

    /**
     * Same arithmetic as cards but with no server values; the card is never recommended.
     */
    fun customCard(
        balance: Double?,
        cap: Double,
        riskPct: Double,
        weeklyLossPct: Double,
        goalPct: Double,
        dayStopPct: Double?,
        record: TrackRecord?,
    ): RiskRewardCard {
        val risk = RiskChoices.money(balance, riskPct)
        val day = dayStopPct ?: DEFAULT_DAY_STOP_PCT
        return RiskRewardCard(
            key = CUSTOM,
            label = label(CUSTOM),
            subtitle = subtitle(CUSTOM, cap),
            riskPerTradePct = riskPct,
            maxWeeklyLossPct = weeklyLossPct,
            objectiveWeeklyPct = goalPct,
            riskAmount = risk,
            weeklyLossAmount = RiskChoices.money(balance, weeklyLossPct),
            weeklyGoalAmount = RiskChoices.money(balance, goalPct),
            dayStopPct = day,
            dayStopAmount = RiskChoices.money(balance, day),
            net = risk?.let { r -> RiskChoices.measured(record)?.netR?.let { round2(r * it) } },
            allowed = riskPct <= cap + 1e-9,
            recommended = false,
        )
    }

    /**
     * The upper bound is clamped to at least 0.1 so the range is never empty, e.g. a cap of 0.05
     * gives 0.1..0.1.
     */
    fun customRiskRange(cap: Double): ClosedFloatingPointRange<Float> = 0.1f..max(0.1, cap).toFloat()

    /** Selection order: the server's selected key (when CUSTOM or one of the cards), then a card
     *  matching the saved percentages, CUSTOM for unmatched saved values, else BALANCED. */
    fun initialKey(
        preview: RiskRewardPreview?,
        savedPct: Double?,
        savedWeeklyPct: Double?,
        cards: List<RiskRewardCard>,
    ): String {
        // A server-selected key is kept only if it is CUSTOM or matches a card; otherwise the
        // saved percentages decide.
        preview?.selected?.key?.let { key ->
            if (key == CUSTOM || cards.any { it.key == key }) return key
        }
        if (savedPct != null) {
            // Matching uses a 0.05 tolerance, first on risk and weekly loss, then on risk alone;
            // saved 1.0 and 7.0 misses BALANCED (weekly 5.0) on the first pass but picks it on the
            // second.
            val match = cards.firstOrNull {
                kotlin.math.abs(it.riskPerTradePct - savedPct) < 0.05 &&
                    (savedWeeklyPct == null || kotlin.math.abs(it.maxWeeklyLossPct - savedWeeklyPct) < 0.05)
            } ?: cards.firstOrNull { kotlin.math.abs(it.riskPerTradePct - savedPct) < 0.05 }
            // Saved percentages matching no card are shown as CUSTOM.
            return match?.key ?: CUSTOM
        }
        // Nothing selected and nothing saved falls back to the recommended BALANCED preset.
        return BALANCED
    }

    /** Save request body. Presets send the bare preset key, never the resolved risk numbers. */
    fun saveBody(tradingAccountId: String, selection: RiskRewardSelection): JSONObject {
        val body = JSONObject().put("tradingAccountId", tradingAccountId)
        // Custom selections send their three percentages rounded to one decimal; presets send only
        // the key, and protectAfterObjective is added in both cases.
        if (selection.key == CUSTOM) {
            body.put(
                "custom",
                JSONObject()
                    .put("riskPerTradePct", round1(selection.riskPerTradePct))
                    .put("maxWeeklyLossPct", round1(selection.maxWeeklyLossPct))
                    .put("objectiveWeeklyPct", round1(selection.objectiveWeeklyPct)),
            )
        } else {
            body.put("preset", selection.key)
        }
        return body.put("protectAfterObjective", selection.protectAfterObjective)
    }

    /** Preview query string; each given percentage is sent rounded to one decimal. */
    fun previewQuery(
        tradingAccountId: String,
        riskPct: Double? = null,
        weeklyLossPct: Double? = null,
        goalPct: Double? = null,
    ): String {
        val parts = buildList {
            // Only the account id is URL-encoded; the percentages go in as Double text after
            // rounding, e.g. 1.25 becomes 1.3.
            add("tradingAccountId=${URLEncoder.encode(tradingAccountId, "UTF-8")}")
            riskPct?.let { add("riskPerTradePct=${round1(it)}") }
            weeklyLossPct?.let { add("maxWeeklyLossPct=${round1(it)}") }
            goalPct?.let { add("objectiveWeeklyPct=${round1(it)}") }
        }
        return parts.joinToString("&")
    }

    /** Card meta line: label · per trade · saved / KAVIX default / not saved yet. */
    fun statusLine(card: RiskRewardCard, savedKey: String?, anythingSaved: Boolean): String {
        // The saved key wins; the BALANCED card is labelled as the default only while nothing at
        // all has been saved.
        val state = when {
            savedKey == card.key -> "your saved setting"
            !anythingSaved && card.key == BALANCED -> "KAVIX default, not saved yet"
            else -> "not saved yet"
        }
        return "${card.label} · per trade · $state"
    }

    fun headerPct(pct: Double): String {
        // Locale.ENGLISH forces a dot as decimal separator with exactly one decimal, so 2 gives
        // "2.0%" and 1.5 gives "1.5%".
        val fmt = DecimalFormat("0.0", DecimalFormatSymbols(Locale.ENGLISH))
        return "${fmt.format(pct)}%"
    }

    /**
     * Math.round rounds halves upward, so 2.25 becomes 22.5, then 23, then 2.3.
     */
    fun round1(v: Double): Double = Math.round(v * 10) / 10.0
    /**
     * Same scheme at two decimals, used for the net amounts on cards.
     */
    private fun round2(v: Double): Double = Math.round(v * 100) / 100.0
}
