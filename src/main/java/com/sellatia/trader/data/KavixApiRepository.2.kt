package com.sellatia.trader.data

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Going through text keeps the exact decimal digits that a double would round.
 */
internal fun JSONObject.getBigDecimal(key: String): BigDecimal = BigDecimal(get(key).toString())

/**
 * Absent keys and JSON null both give null.
 */
internal fun JSONObject.nullableBigDecimal(key: String): BigDecimal? =
    if (isNull(key)) null else BigDecimal(get(key).toString())

internal fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else getString(key)

internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
