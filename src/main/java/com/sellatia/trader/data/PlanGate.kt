package com.sellatia.trader.data

/**
 * Plan gating: ACTIVE and TRIAL plans may trade; a subscription with a pending plan code is
 * Pending, anything else needs a plan.
 */
sealed class PlanGate {
    object Unknown : PlanGate()

    data class Active(val planCode: String?) : PlanGate()

    data class Trial(val planCode: String?) : PlanGate()

    data class Pending(val planCode: String) : PlanGate()

    object NeedsPlan : PlanGate()

    val isLocked: Boolean get() = this is NeedsPlan

    val canTrade: Boolean get() = this is Active || this is Trial

    companion object {
        /**
         * Status matching is exact and case-sensitive. Any other status becomes Pending when a
         * pending plan code exists, otherwise NeedsPlan.
         */
        fun of(subscription: CurrentSubscription?): PlanGate =
            when {
                // A missing subscription is Unknown, not NeedsPlan, so it neither locks nor allows
                // trading.
                subscription == null -> Unknown
                subscription.status == "ACTIVE" -> Active(subscription.planCode)
                subscription.status == "TRIAL" -> Trial(subscription.planCode)
                else -> subscription.pendingPlanCode?.let { Pending(it) } ?: NeedsPlan
            }
    }
}
