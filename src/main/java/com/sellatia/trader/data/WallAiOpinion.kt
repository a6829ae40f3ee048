/*
 * Carries an AI opinion as four nullable strings, none of them parsed or checked.
 */
package com.sellatia.trader.data

data class WallAiOpinion(
    val decision: String?,
    val confidence: String?,
    val freshness: String?,
    val modelVersion: String?,
)
