package com.sellatia.trader.data

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// Argument forms of the JSON readers; each behaves as its receiver form in KavixBackendClient.kt.
internal fun nullableString(o: JSONObject, key: String): String? = o.nullableString(key)

internal fun objects(array: JSONArray?): List<JSONObject> = array.objects()

internal fun strings(array: JSONArray?): List<String> = array.strings()

internal fun query(value: String): String = value.query()

/** Absent, JSON null and blank all give null. */
internal fun optStringOrNull(o: JSONObject, key: String): String? = o.nullableString(key)

/** A JSON boolean, or the text "true"/"false" in any case; anything else gives null. */
internal fun optBoolOrNull(o: JSONObject, key: String): Boolean? = when (val v = o.opt(key)) {
    is Boolean -> v
    is String -> v.lowercase().toBooleanStrictOrNull()
    else -> null
}

/** A number or numeric text, cut to an Int; anything else gives null. */
internal fun optIntOrNull(o: JSONObject, key: String): Int? = when (val v = o.opt(key)) {
    is Number -> v.toInt()
    is String -> v.trim().toDoubleOrNull()?.toInt()
    else -> null
}

/** A number or numeric text; anything else gives null. */
internal fun optDoubleOrNull(o: JSONObject, key: String): Double? = when (val v = o.opt(key)) {
    is Number -> v.toDouble()
    is String -> v.trim().toDoubleOrNull()
    else -> null
}

/** A null array gives an empty list. */
internal fun stringsOrEmpty(array: JSONArray?): List<String> = array.strings()

internal fun objectsOrEmpty(array: JSONArray?): List<JSONObject> = array.objects()

/**
 * ClientErrors and cancellation pass unchanged; any other failure, such as a reply missing a
 * required key, becomes a [ClientError.Backend] with its message.
 */
internal fun rethrow(t: Throwable): Throwable =
    if (t is ClientError || t is CancellationException) t
    else ClientError.Backend(t.message?.takeIf { it.isNotBlank() } ?: "The server's reply could not be read.")
