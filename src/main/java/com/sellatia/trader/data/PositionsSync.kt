/*
 * A sync state plus read time, timestamp and status, each of which may be null, so callers must
 * check them.
 */
package com.sellatia.trader.data

data class PositionsSync(
    val state: String,
    val readMs: Long?,
    val asOf: String?,
    val status: String?,
)
