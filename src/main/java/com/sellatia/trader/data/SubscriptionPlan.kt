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
) {
    /** The gold rules from the entitlements; null on a plan without them. */
    val goldPlan: GoldPlanRules? get() = entitlements.goldPlan

    /** A plan with gold rules or a GOLD_ code. */
    val isGold: Boolean get() = goldPlan != null || code.startsWith("GOLD_")

    /** The monthly price as money ("$49"); text that is no number shows as sent, none as "—". */
    val priceText: String get() = monthlyPrice.toDoubleOrNull()?.let { PlanFormat.money(it, currency) } ?: monthlyPrice.ifBlank { "—" }
}
