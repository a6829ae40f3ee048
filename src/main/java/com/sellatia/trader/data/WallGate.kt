/*
 * Holds a gate's code, detail and outcome.
 */
package com.sellatia.trader.data

/** One gate record. */
data class WallGate(
    val code: String,
    val detail: String,
    val outcome: String,
) {
    /**
     * Underscores become spaces.
     */
    val readable: String get() = code.replace('_', ' ')
}
