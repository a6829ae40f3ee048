package com.sellatia.trader

/** Onboarding step; NONE means no onboarding step is active. */
enum class Onboarding { NONE, PLANS, TOUR }
