/*
 * Pairs a blocker's title with its detail text; both are non-null strings.
 */
package com.sellatia.trader.data

data class KavixBlocker(val title: String, val detail: String)
