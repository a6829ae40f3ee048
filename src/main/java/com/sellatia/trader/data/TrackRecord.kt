package com.sellatia.trader.data

/**
 * Aggregated track record. `real` holds the figures.
 * `targetSample` is the clean-sample count to reach.
 * `byFamily` holds one bucket per family, keyed by the family name.
 */
data class TrackRecord(
    val days: Int,
    val minimumTrades: Int,
    val real: TrackRecordBucket,
    val extended: Boolean = false,
    val targetSample: Int = 30,
    val byFamily: Map<String, TrackRecordBucket> = emptyMap(),
    val disclaimer: String = "Past results. Not a guarantee of future profit. Trading involves risk of loss."
)
