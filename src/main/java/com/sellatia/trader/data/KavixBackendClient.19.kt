package com.sellatia.trader.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

internal val TRACK_RECORD_PATHS = listOf("/track-record", "/stats/track-record")

internal val CREDENTIAL_ACCESS_MODES = setOf("INVESTOR_READ_ONLY", "TRADE_ENABLED", "UNKNOWN")

internal val KAVIX_EXECUTION_CAPABILITIES = setOf(
    "UNAVAILABLE",
    "PAPER_ONLY",
    "MANUAL_AUTHORIZED",
    "AUTO_AUTHORIZED",
)

/** Broker-backed market chart timeframes. */
val BROKER_MARKET_TIMEFRAMES = setOf("", "", "", "", "")

internal fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map(::getJSONObject)

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map(::getString)

internal fun String.query(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.toString())

fun performancePath(days: Int?, tradingAccountId: String?): String {
    val params = listOfNotNull(
        days?.let { "days=$it" },
        tradingAccountId?.takeIf { it.isNotBlank() }?.let { "tradingAccountId=${it.query()}" },
    )
    return if (params.isEmpty()) "/performance" else "/performance?${params.joinToString("&")}"
}
