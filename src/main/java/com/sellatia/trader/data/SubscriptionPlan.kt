package com.sellatia.trader.data

/**
 * The price is text, not a number, and a plan counts as active unless told otherwise.
 */
data class SubscriptionPlan(
    val code: String,
    val name: String,
    val tagline: String,
    val monthlyPrice: String,
    val currency: String,
    val badge: String?,
    val audience: String,
    val suggestedRiskStyle: String,
    val features: List<String>,
    val sortOrder: Int? = null,
    val active: Boolean = true,
    val entitlements: PlanEntitlements = PlanEntitlements()
)
