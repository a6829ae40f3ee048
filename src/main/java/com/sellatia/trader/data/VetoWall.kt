/*
 * Builds a VetoWall, a summary plus a list of WallEntry values, from the veto-wall JSON payload.
 * parseVetoWall reads the summary block and hands each object in entries to parseWallEntry, which
 * reads the audit, gates, data, evidence, aiOpinion and humanAuthorization blocks through the
 * small private readers. Missing blocks are replaced by empty objects, so plain fields fall back
 * to org.json defaults such as empty string, 0 or false, while fields read through the nullable
 * readers become null. Malformed array items are skipped instead of failing the parse.
 */
package com.sellatia.trader.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Result of parseVetoWall; entries keeps the payload's order, minus items that are not objects.
 */
data class VetoWall(val summary: VetoWallSummary, val entries: List<WallEntry>)

/* =========================================================================
 * VetoWall parser.
 *
 * Parses the veto-wall JSON payload into the model classes. Missing values
 * are left null (or empty for lists).
 * ========================================================================= */

// --- Parsing ------------------------------------------------------------

/** Read a nullable string: absent/null/empty JSON value → null, otherwise the text. */
private fun JSONObject.orNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * A present but non-numeric value yields 0 instead of null, since only absence or JSON null is
 * checked.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key)

/**
 * optBoolean accepts a boolean or the strings "true" and "false"; any other non-null value reads
 * as false.
 */
private fun JSONObject.boolOrNull(key: String): Boolean? =
    if (isNull(key)) null else optBoolean(key)

/**
 * A present value that is not an object also gives null, through optJSONObject.
 */
private fun JSONObject.objOrNull(key: String): JSONObject? =
    if (isNull(key)) null else optJSONObject(key)

/**
 * A null array gives an empty list; empty strings are dropped, while non-string items come back as
 * their text.
 */
private fun JSONArray?.nonEmptyStrings(): List<String> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotEmpty() } }

/**
 * Items that are not objects or lack a non-empty code are skipped; detail and outcome fall back to
 * empty strings.
 */
private fun JSONArray?.gates(): List<WallGate> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { i ->
        val g = optJSONObject(i) ?: return@mapNotNull null
        val code = g.orNull("code") ?: return@mapNotNull null
        WallGate(code, g.optString("detail"), g.optString("outcome"))
    }

/**
 * Single-gate form used for decidingReason; null when code is missing or empty.
 */
private fun JSONObject.gate(): WallGate? {
    val code = orNull("code") ?: return null
    return WallGate(code, optString("detail"), optString("outcome"))
}

/** Parses one veto-wall entry. */
fun parseWallEntry(json: JSONObject): WallEntry {
    // Each missing block becomes an empty object so the reads below return defaults instead of
    // throwing.
    val audit = json.optJSONObject("audit") ?: JSONObject()
    val gates = json.optJSONObject("gates") ?: JSONObject()
    val data = json.optJSONObject("data") ?: JSONObject()
    val evidence = json.optJSONObject("evidence") ?: JSONObject()
    // aiOpinion stays null when the key is absent or null, but an empty object gives an opinion
    // with all four fields null.
    val ai = json.objOrNull("aiOpinion")?.let {
        WallAiOpinion(
            decision = it.orNull("decision"),
            confidence = it.orNull("confidence"),
            freshness = it.orNull("freshness"),
            modelVersion = it.orNull("modelVersion"),
        )
    }
    val auth = json.optJSONObject("humanAuthorization") ?: JSONObject()
    // dataAgeMs is null only when ageMs is absent or JSON null; authorization state reads NONE
    // when the API sends none or an empty string.
    return WallEntry(
        decisionId = audit.optString("decisionId"),
        idempotencyKey = audit.optString("idempotencyKey"),
        requestHash = audit.optString("requestHash"),
        engineVersion = audit.optString("engineVersion"),
        evaluatedAt = audit.optString("evaluatedAt"),
        evaluationMs = audit.optInt("evaluationMs"),
        verdict = json.optString("verdict"),
        status = json.optString("status"),
        sizeReduced = json.optBoolean("sizeReduced"),
        source = json.optString("source"),
        symbol = json.optString("symbol"),
        side = json.optString("side"),
        timeframe = json.orNull("timeframe"),
        decidingReason = json.objOrNull("decidingReason")?.gate(),
        passed = gates.optJSONArray("passed").gates(),
        failed = gates.optJSONArray("failed").gates(),
        informational = gates.optJSONArray("informational").gates(),
        overridden = gates.optJSONArray("overridden").gates(),
        aiOpinion = ai,
        dataSource = data.orNull("source"),
        quotedAt = data.orNull("quotedAt"),
        dataAgeMs = if (data.isNull("ageMs")) null else data.optLong("ageMs"),
        freshness = WallFreshness.from(data.orNull("freshness")),
        marketOpen = data.boolOrNull("marketOpen"),
        spreadPips = data.orNull("spreadPips"),
        equity = evidence.orNull("equity"),
        drawdownPct = evidence.orNull("drawdownPct"),
        openPositions = evidence.intOrNull("openPositions"),
        environment = evidence.orNull("environment"),
        packageCode = evidence.orNull("packageCode"),
        authorization = WallAuthorization(
            state = auth.optString("state").ifEmpty { "NONE" },
            reason = auth.orNull("reason"),
            overriddenCodes = auth.optJSONArray("overriddenCodes").nonEmptyStrings(),
            refusedCodes = auth.optJSONArray("refusedCodes").nonEmptyStrings(),
            at = auth.orNull("at"),
        ),
    )
}

/** Parses the whole veto-wall payload. */
fun parseVetoWall(json: JSONObject): VetoWall {
    // Each summary sub-block defaults to an empty object, so counts read 0 and string fields read
    // their fallbacks.
    val s = json.optJSONObject("summary") ?: JSONObject()
    val fresh = s.optJSONObject("dataFreshness") ?: JSONObject()
    val win = s.optJSONObject("window") ?: JSONObject()
    val reasonsArr = s.optJSONArray("topVetoReasons")
    val entriesArr = json.optJSONArray("entries")
    // vetoRatePct and each reason's sharePct fall back to "0.00", override counts default to 0,
    // freshnessCounts has a key for every WallFreshness constant with 0 where the payload gives
    // none, and a top-level disclosure wins over the summary's, which defaults to an empty string.
    val summary = VetoWallSummary(
        reviewed = s.optInt("reviewed"),
        allowed = s.optInt("allowed"),
        allowedWithReducedSize = s.optInt("allowedWithReducedSize"),
        vetoed = s.optInt("vetoed"),
        vetoRatePct = s.optString("vetoRatePct", "0.00"),
        topVetoReasons = reasonsArr?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val r = arr.optJSONObject(i) ?: return@mapNotNull null
                // Reasons without a non-empty code are dropped from the top list.
                val code = r.orNull("code") ?: return@mapNotNull null
                WallReasonCount(code, r.optString("detail"), r.optInt("count"), r.optString("sharePct", "0.00"))
            }
        }.orEmpty(),
        overridesApplied = s.optJSONObject("overrides")?.optInt("applied") ?: 0,
        overridesRefused = s.optJSONObject("overrides")?.optInt("refused") ?: 0,
        freshnessCounts = WallFreshness.entries.associateWith { fresh.optInt(it.name) },
        from = win.orNull("from"),
        to = win.orNull("to"),
        disclosure = json.orNull("disclosure") ?: s.optString("disclosure"),
    )
    // Items in entries that are not objects are skipped; a missing array gives no entries.
    val entries = entriesArr?.let { arr ->
        (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { parseWallEntry(it) } }
    }.orEmpty()
    return VetoWall(summary = summary, entries = entries)
}
