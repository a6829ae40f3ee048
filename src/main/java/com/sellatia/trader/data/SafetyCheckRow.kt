/*
 * Holds one safety check result, and all four of its fields must be given because none has a
 * default.
 */
package com.sellatia.trader.data

data class SafetyCheckRow(
    val code: String,
    val passed: Boolean,
    val detail: String,
    val terminal: Boolean,
)
