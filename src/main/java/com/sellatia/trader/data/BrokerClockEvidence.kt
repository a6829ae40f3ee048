package com.sellatia.trader.data

// Provenance of the broker wall clock for a snapshot.
data class BrokerClockEvidence(
    val venueTickTime: String?,
    val bridgeCapturedAtUtc: String?,
    // Skew between the venue wall clock and UTC, in whole seconds.
    val venueClockSkewSeconds: Int?,
    // Whether candle timestamps are venue wall-clock labels rather than UTC.
    val candleTimestampsAreVenueLabels: Boolean = false,
)
