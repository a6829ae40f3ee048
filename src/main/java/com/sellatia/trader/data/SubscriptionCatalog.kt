/*
 * Holds catalog plans; goldPlans and forexPlans filter them again on every read, putting each plan
 * in exactly one list.
 */
package com.sellatia.trader.data

data class SubscriptionCatalog(
    val plans: List<SubscriptionPlan>,
    val disclosure: String?,
    val trialsEnabled: Boolean? = null
) {
    val goldPlans get() = plans.filter { it.isGold }
    val forexPlans get() = plans.filter { !it.isGold }
}
