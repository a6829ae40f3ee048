package com.sellatia.trader.data

/**
 * The journey stage for the given plan gate, MT5 link and autopilot state.
 * Null while the plan gate is still unknown.
 */
fun journeyStage(
    gate: PlanGate,
    mt5Linked: Boolean,
    autopilotOn: Boolean,
): JourneyStage? = when (gate) {
    // An unresolved gate gives no stage at all.
    PlanGate.Unknown -> null
    PlanGate.NeedsPlan -> JourneyStage.CHOOSE_PLAN
    is PlanGate.Pending -> JourneyStage.WAITING_PAYMENT
    is PlanGate.Trial, is PlanGate.Active -> when {
        !mt5Linked -> JourneyStage.CONNECT_MT5
        !autopilotOn -> JourneyStage.TURN_ON
        else -> JourneyStage.RUNNING
    }
}

/**
 * Title-case a plan code ("PRO_MONTHLY" -> "Pro Monthly"), skipping blank parts.
 */
fun planLabel(code: String?): String = (code ?: "")
    .split('_')
    .filter { it.isNotBlank() }
    .joinToString(" ") { word ->
        val lower = word.lowercase()
        // Lowercasing first turns "PRO" into "Pro". A null or all-underscore code gives an empty
        // string.
        lower.replaceFirstChar { c -> c.uppercase() }
    }

/** The journey card's copy for one stage; a blank plan name reads as "Your plan". */
fun journeyCopy(stage: JourneyStage, planName: String): JourneyCopy = when (stage) {
    JourneyStage.CHOOSE_PLAN -> JourneyCopy(
        eyebrow = "START HERE",
        title = "Step 1: choose your plan",
        text = "Pick the plan that fits you. It is a request only — no payment is taken in the app.",
        button = "See plans",
    )
    JourneyStage.WAITING_PAYMENT -> JourneyCopy(
        eyebrow = "REQUEST RECEIVED",
        title = "${planName.ifBlank { "Your plan" }} — waiting for payment confirmation",
        text = "The NOVARA team sends you the payment details. As soon as your payment is confirmed your plan turns on and you get an email. Nothing more to do here.",
        button = "View my plan",
    )
    JourneyStage.CONNECT_MT5 -> JourneyCopy(
        eyebrow = "PLAN ACTIVE",
        title = "${planName.ifBlank { "Your plan" }} is active — connect your MT5 account",
        text = "One step left. Choose your broker and server and enter your MT5 login. NOVARA links the account in a minute or two.",
        button = "Connect MT5",
    )
    // TURN_ON and RUNNING copy does not use planName.
    JourneyStage.TURN_ON -> JourneyCopy(
        eyebrow = "ALMOST THERE",
        title = "Your MT5 account is linked — turn Autopilot on",
        text = "Autopilot scans the markets in your plan and trades only when its rules and your risk limits allow. Recommended settings are already applied.",
        button = "Open Autopilot",
    )
    JourneyStage.RUNNING -> JourneyCopy(
        eyebrow = "ALL SET",
        title = "Autopilot is on",
        text = "NOVARA is watching the markets in your plan. Quiet hours with no trade are normal. You can pause it at any time.",
        button = "See Autopilot",
    )
}

/**
 * What the home screen's MT5 button should say and whether it is tappable.
 * `null` means no button: the plan card owns the account, or a linked account
 * is connected and usable.
 */
fun homeConnectButton(
    connection: BrokerConnection?,
    connecting: Boolean,
    checking: Boolean,
    isGuest: Boolean,
    ownedByCard: Boolean,
): HomeConnectButton? = when {
    // The plan card handles the connection itself.
    ownedByCard -> null
    // A linked account whose terminal is offline or not connected needs a reconnect.
    connection != null && (!connection.terminalConnected || connection.status != "CONNECTED") ->
        HomeConnectButton("Reconnect MT5", true)
    // Reached only with a connected, usable account, which hides the button even while connecting
    // or checking is set.
    connection != null -> null
    // Connecting comes before the check and guest states, so its disabled label wins.
    connecting -> HomeConnectButton("MT5 account connecting…", false)
    // Signed-in users wait for the connection check before being offered to connect.
    checking && !isGuest -> HomeConnectButton("Checking MT5 connection…", false)
    // Guests skip the connection check, so they get a tappable button even while checking is true.
    isGuest -> HomeConnectButton("Get started — Connect MT5", true)
    else -> HomeConnectButton("Connect MT5 account", true)
}
