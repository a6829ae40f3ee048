package com.sellatia.trader.data

/**
 * One row of the Autopilot event feed.
 */
data class AutopilotEvent(
    val type: String,
    val symbol: String?,
    val detail: String,
    val createdAt: String,
)
