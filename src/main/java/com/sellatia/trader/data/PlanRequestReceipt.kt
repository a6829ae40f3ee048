/*
 * Holds the planCode, status and note of a plan request.
 */
package com.sellatia.trader.data

data class PlanRequestReceipt(
    val planCode: String,
    val status: String,
    val note: String
)
