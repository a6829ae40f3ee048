package com.sellatia.trader.data

/* Saved-objective math, with values as display strings. */
data class ObjectiveMath(
    val objectivePct: String,
    val objectiveAmount: String,
    val riskPerTrade: String,
    val rewardPerWin: String,
    /* Required net reward:risk. */
    val netRRequired: String,
    val winsRequiredAtBreakEvenLosses: Int,
    val worstCaseAtDailyLimit: String,
    val label: String,
)
