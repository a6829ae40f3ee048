/*
 * One entry of PlanParsing.current's request list; both fields may be null.
 */
package com.sellatia.trader.data

data class PlanRequestRecord(
    val planCode: String?,
    val createdAt: String?
)
