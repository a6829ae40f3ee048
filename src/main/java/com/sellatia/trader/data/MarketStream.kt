/*
 * Turns the API base URL into the market socket URL.
 */
package com.sellatia.trader.data

/** api "https://host" → ws "wss://host/ws/market". */
fun marketSocketUrl(apiBaseUrl: String): String {
    val b = apiBaseUrl.trimEnd('/')
    val ws = when {
        b.startsWith("https://") -> "wss://" + b.removePrefix("https://")
        b.startsWith("http://") -> "ws://" + b.removePrefix("http://")
        else -> b
    }
    return "$ws/ws/market"
}
