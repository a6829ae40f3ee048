package com.sellatia.trader.data

/**
 * One activity entry whose time stays a string; only symbol and modelVersion may be null.
 */
data class BrokerAiActivityItem(
    val id: String,
    val occurredAt: String,
    val stage: String,
    val status: String,
    val summary: String,
    val symbol: String?,
    val dataSource: String,
    val modelVersion: String?,
)
