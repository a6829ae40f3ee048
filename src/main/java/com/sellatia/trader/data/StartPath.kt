package com.sellatia.trader.data

/**
 * The choice offered to a signed-in trader who has nothing linked: try the demo, or go
 * straight to MT5.
 */
object StartPath {

    const val TITLE = "How do you want to start?"

    const val INTRO =
        "Both run on the same NOVABOT. Start with the free demo and connect your real MT5 whenever you are ready."

    const val DEMO_TITLE = "Start free demo"
    /**
     * The backslash escapes the Kotlin string template, so a literal dollar sign is shown.
     */
    const val DEMO_SUB = "NOVABOT trades a \$10,000 demo for you 24/7 · no card, no broker"
    const val CONNECT_TITLE = "Connect MT5"
    const val CONNECT_SUB = "Your real account · paid plan · 3 simple steps: plan, MT5 login, Autopilot on"
    const val LATER = "Later"

    /**
     * Whether to offer the choice now: only when signed in, the link check has finished, nothing is
     * linked, and the demo state is known with Autopilot off.
     */
    fun shouldOffer(signedIn: Boolean, linkChecking: Boolean, linked: Boolean, demo: DemoState?): Boolean =
        signedIn && !linkChecking && !linked && demo != null && !demo.aiOn
}
