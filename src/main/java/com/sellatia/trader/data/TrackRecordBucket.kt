/*
 * Per-group trade statistics whose rates, R figures and counts may be absent.
 */
package com.sellatia.trader.data

data class TrackRecordBucket(
    val trades: Int,
    val winRatePct: Double?,
    val netR: Double?,
    val avgWinR: Double?,
    val avgLossR: Double?,
    val wins: Int? = null,
    val losses: Int? = null
)
