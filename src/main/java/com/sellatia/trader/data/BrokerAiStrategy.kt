/*
 * Describes a strategy's risk settings and disclosure, with risk percentages kept as strings
 * rather than numbers.
 */
package com.sellatia.trader.data

data class BrokerAiStrategy(
    val code: String,
    val version: String,
    val riskClass: String,
    val defaultMaxRiskPct: String,
    val configurableMaxRiskPct: String,
    val frequency: String,
    val requiresStrongConfirmation: Boolean,
    val disclosure: String)
