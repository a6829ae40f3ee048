package com.sellatia.trader.data

/** Orders the onboarding surfaces for the home panel: this only decides which
 *  card(s) show, in what priority. */
object HomeStates {

    /** Card order — mutually exclusive EXCEPT RECONNECTING, which stacks beside
     *  WAITING_ACTIVATION. */
    fun cards(
        gate: PlanGate,
        isGuest: Boolean,
        checking: Boolean,
        linked: Boolean,
        terminalOnline: Boolean,
        activationPending: Boolean,
        autopilotOn: Boolean,
    ): List<HomeCard> {
        // Guests never get a card, whatever their plan or link state.
        if (isGuest) return emptyList()
        when (gate) {
            PlanGate.Unknown -> return emptyList()          // checking → no panel, no guess
            PlanGate.NeedsPlan -> return listOf(HomeCard.CHOOSE_PLAN)
            is PlanGate.Pending -> return listOf(HomeCard.PLAN_PENDING)
            is PlanGate.Trial, is PlanGate.Active -> Unit
        }
        // The plan gate is checked before this flag, so CHOOSE_PLAN or PLAN_PENDING can still show
        // while checking is true. All later cards wait for it.
        if (checking) return emptyList()
        if (!linked) return listOf(HomeCard.CONNECT_MT5)
        // This is tested before terminalOnline alone, so an offline terminal gives both cards with
        // WAITING_ACTIVATION first. RECONNECTING then never shows by itself.
        if (activationPending) {
            return if (terminalOnline) listOf(HomeCard.WAITING_ACTIVATION)
            else listOf(HomeCard.WAITING_ACTIVATION, HomeCard.RECONNECTING)
        }
        if (!terminalOnline) return listOf(HomeCard.RECONNECTING)
        // This is reached only when linked, online and no activation is pending.
        if (!autopilotOn) return listOf(HomeCard.TURN_ON_AUTOPILOT)
        return emptyList()                                  // all set
    }

    /** Checklist steps already done for a card: 0 before a plan is active,
     *  1 once a plan is active, 2 once the link exists — turning on
     *  Autopilot is the "almost there" third step. */
    fun stepsDone(card: HomeCard): Int = when (card) {
        // These counts match the "STEP n OF 3" eyebrows: at CONNECT_MT5 (step 2) one step is done.
        HomeCard.CHOOSE_PLAN, HomeCard.PLAN_PENDING -> 0
        HomeCard.CONNECT_MT5 -> 1
        HomeCard.WAITING_ACTIVATION, HomeCard.RECONNECTING, HomeCard.TURN_ON_AUTOPILOT -> 2
    }

    // The reconnect card's title/body. Two shapes:
    //  • Direct (cloud): there is no PC to fix, so the body says the link is
    //    "reconnecting by itself".
    //  • PC/VPS: the body says the terminal "isn't answering" and points to
    //    opening MT5 there or switching to Cloud connect.
    fun reconnectingTitle(lastSeen: String?): String =
        "Your broker link is reconnecting" + (lastSeen?.let { " · last seen $it" } ?: "")

    fun reconnectingBody(brokerName: String, direct: Boolean): String =
        if (direct) {
            "KAVIX's cloud link to $brokerName is reconnecting by itself — usually within a few " +
                "minutes. Trades already open keep their stop and target at your broker."
        } else {
            "The MT5 terminal on your PC/VPS isn't answering. Open MT5 there and it reconnects " +
                "— or switch to Cloud connect, which needs no PC. Trades already open keep their " +
                "stop and target at your broker."
        }
}
