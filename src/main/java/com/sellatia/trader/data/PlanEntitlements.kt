/*
 * Carries a plan's entitlements as one immutable value where each limit or flag may be absent,
 * distinct from zero or false.
 */
package com.sellatia.trader.data

/**
 * All fields have defaults, so PlanEntitlements() is valid; instrumentAccess defaults to empty,
 * not null.
 */
data class PlanEntitlements(
    val aiInsights: String? = null,
    val automation: String? = null,
    val riskPackage: String? = null,
    val supportLevel: String? = null,
    val marketScanDepth: String? = null,
    val maxTradesPerDay: Int? = null,
    val maxRiskPerTradePct: Double? = null,
    val instrumentAccess: List<String> = emptyList(),
    val multiTimeframe: Boolean? = null,
    val advancedReports: Boolean? = null,
    val prioritySupport: Boolean? = null,
    val customAIProfile: Boolean? = null,
    val dedicatedOnboarding: Boolean? = null,
    val automatedExecution: Boolean? = null,
    val goldPlan: GoldPlanRules? = null,
    val maxMt5Accounts: Int? = null,
)
