package com.sellatia.trader.data

/** A selectable risk option. */
data class RiskChoice(
    val key: String,
    val label: String,
    val pct: Double,
    val hint: String,
    val recommended: Boolean,
    val allowed: Boolean,
)
