package com.sellatia.trader.ui.client

/** One of the strategy profiles a member can choose. */
internal data class StrategyProfileUi(
    val code: String,
    val name: String,
    val maximumRiskPct: Int,
    val description: String,
    val warning: String? = null,
)
