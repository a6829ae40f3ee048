/*
 * Record of a filled order with quantities and prices kept as strings; position, price, stop,
 * target and commission may be absent.
 */
package com.sellatia.trader.data

data class FilledOrder(
    val id: String,
    val positionId: String?,
    val status: String,
    val symbol: String,
    val side: String,
    val filledQuantity: String,
    val averageFillPrice: String?,
    val stopLoss: String?,
    val takeProfit: String?,
    val commission: String?
)
