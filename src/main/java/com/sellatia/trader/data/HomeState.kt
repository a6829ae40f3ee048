/*
 * Returns the fixed wording for one home onboarding card: eyebrow, title, body, button label and,
 * only for CONNECT_MT5, a three-item checklist. The plan name goes into the PLAN_PENDING title and
 * the CONNECT_MT5 eyebrow. The RECONNECTING card takes its title from HomeStates.reconnectingTitle
 * and has an empty body here. HomeStates.reconnectingBody builds that body text from a broker name
 * and a direct flag.
 */
package com.sellatia.trader.data

/**
 * The exact wording and checklist for one home onboarding card.
 * [HomeStates] decides which cards show; this only words them.
 */
fun homeCardCopy(card: HomeCard, planName: String = ""): HomeCardCopy {
    // A blank or whitespace-only name falls back to "Your plan", so "  " gives the title "Your
    // plan — almost there".
    val plan = planName.ifBlank { "Your plan" }
    // The when has no else branch, so it must cover every HomeCard, and a new card needs its own
    // branch here.
    return when (card) {
        HomeCard.CHOOSE_PLAN -> HomeCardCopy(
            eyebrow = "REAL ACCOUNT · STEP 1 OF 3",
            title = "Choose a plan",
            body = "A plan unlocks your real MT5 account. Pay with USDT and it " +
                "switches on by itself — or send a request and our team calls " +
                "you. Your free demo runs without one.",
            button = "Choose a plan",
        )
        HomeCard.PLAN_PENDING -> HomeCardCopy(
            eyebrow = "REQUEST RECEIVED",
            title = "$plan — almost there",
            body = "Our team will contact you to arrange payment. Want it on now? " +
                "Pay with USDT and the plan activates by itself.",
            button = "View my plan",
        )
        // Uppercasing applies after interpolation, so the plan name is capitalised too: "Gold"
        // gives "STEP 2 OF 3 · GOLD IS ACTIVE".
        HomeCard.CONNECT_MT5 -> HomeCardCopy(
            eyebrow = "STEP 2 OF 3 · $plan is active".uppercase(),
            title = "Connect your MT5 in 2 minutes",
            body = "Link the MT5 account you already have — demo or real. " +
                "KAVIX only trades it inside the limits you set.",
            button = "Connect MT5",
            steps = listOf(
                "Pick your broker",
                "Enter your MT5 login and server",
                "KAVIX links it — you'll see your balance here",
            ),
        )
        HomeCard.WAITING_ACTIVATION -> HomeCardCopy(
            eyebrow = "REAL ACCOUNT · CONNECTED",
            title = "Waiting for KAVIX activation",
            body = "Your REAL account is connected and KAVIX is watching it. " +
                "Auto-trading on real money starts only after the KAVIX team " +
                "activates it.",
            button = "Message KAVIX support",
        )
        // Passing null adds no "last seen" suffix, so the title is just "Your broker link is
        // reconnecting".
        HomeCard.RECONNECTING -> HomeCardCopy(
            eyebrow = "BROKER LINK",
            title = HomeStates.reconnectingTitle(null),
            body = "",
            button = "Switch to Cloud connect",
        )
        HomeCard.TURN_ON_AUTOPILOT -> HomeCardCopy(
            eyebrow = "STEP 3 OF 3 · ALMOST THERE",
            title = "Turn on Autopilot",
            body = "Your MT5 account is linked. Autopilot trades only inside " +
                "your risk limits, every trade with a stop loss, and you can " +
                "pause it any time.",
            button = "Turn on Autopilot",
        )
    }
}
