/*
 * Immutable consent text tagged with its version, plus an optional notice.
 */
package com.sellatia.trader.data

data class ConsentTerms(
    val version: String,
    val text: String,
    val notice: String?,
)
