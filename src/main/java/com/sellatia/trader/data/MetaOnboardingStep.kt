/*
 * Names the two onboarding steps MetaOnboarding.next returns, AUTOPILOT checked before RISK.
 */
package com.sellatia.trader.data

enum class MetaOnboardingStep { AUTOPILOT, RISK }
