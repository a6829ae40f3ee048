package com.sellatia.trader.data

/**
 * Only the first five parameters must be passed; the rest default to null, false or an empty list,
 * so callers may omit trial, allowance and risk settings.
 */
data class CurrentSubscription(
    val planCode: String?,
    val planName: String?,
    val status: String?,
    val billingAvailable: Boolean,
    val note: String,
    val updatedAt: String? = null,
    // Trial information. All optional with defaults.
    val trialEndsAt: String? = null,      // when the free trial ends; null if none/unknown
    val trialDaysLeft: Int? = null,       // whole days left in the free trial; null if unknown
    val trialUsed: Boolean = false,       // true if this account has already used/consumed its trial
    val accountsAllowed: Int? = null,     // broker accounts the plan allows; null if unknown
    val accountsUsed: Int? = null,        // broker accounts already used against that allowance; null if unknown
    val requests: List<PlanRequestRecord> = emptyList(),
    // Managed risk governance settings; null when not provided.
    val maxRiskPerTradePct: Double? = null,
    val trialsEnabled: Boolean? = null,
    val entitledRiskPackage: String? = null) {
    /** ACTIVE or TRIAL, matched exactly as [PlanGate] does. */
    val isActiveOrTrial: Boolean get() = status == "ACTIVE" || status == "TRIAL"

    /** The plan of the newest request while no plan is active or trialing; null when none waits. */
    val pendingPlanCode: String?
        get() = if (isActiveOrTrial) null
        else requests.filter { it.planCode != null }.maxByOrNull { it.createdAt.orEmpty() }?.planCode
}
