/*
 * Records whether a stop and a target are set, with nullable risk money, reward money, ratio and
 * level text.
 */
package com.sellatia.trader.data

data class TradeRiskReward(
    val stopSet: Boolean,
    val targetSet: Boolean,
    val riskMoney: Double?,
    val rewardMoney: Double?,
    val ratio: Double?,
    val stopLevel: String?,
    val targetLevel: String?,
)
