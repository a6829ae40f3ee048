package com.sellatia.trader.data

object MetaOnboarding {
    /** The next onboarding step this account (if any) still needs, in product order. */
    fun next(row: MetaApiConnectionRow?, autopilotAnswered: Boolean, riskAnswered: Boolean): MetaOnboardingStep? {
        if (row == null || row.status != "CONNECTED" || !row.bound) return null
        if (!autopilotAnswered) {
            // With autopilot already ACTIVE this returns null, so RISK is not reached in that
            // call.
            return if (row.autopilotStatus != "ACTIVE") MetaOnboardingStep.AUTOPILOT else null
        }
        if (!riskAnswered) return MetaOnboardingStep.RISK
        return null
    }
}
