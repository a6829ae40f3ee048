package com.sellatia.trader.data

/**
 * The simple Home — decision logic that needs no Android. The home tells a customer, in everyday
 * words, whether KAVIX AI is working: the plan, the broker account it trades on, and the autopilot
 * switch, as a plain done / not-done checklist.
 */
object HomeSimple {

    /** The home's first block: how KAVIX AI works. [HOW_STEPS] is its plain-language substance. */
    const val TITLE = "Your KAVIX AI"
    /** The status ribbon: WORKING when everything is done, otherwise NEXT STEP. */
    const val WORKING = "WORKING"
    const val NEXT_STEP = "NEXT STEP"

    val HOW_STEPS = listOf(
        "Watches the market" to "Gold and the major currency pairs, on live prices, every market hour.",
        "Waits for a KAVIX Rules setup" to "It trades only when one of its rules finds a setup. No setup means no trade — quiet hours and quiet days are normal.",
        "Trades your MT5 with a stop loss" to "Every trade KAVIX AI places has a stop loss and stays inside your plan's risk limit. You can pause Autopilot at any time."
    )

    /** Card and section titles. */
    const val SEE_AUTOPILOT = "Autopilot"
    const val MY_PLAN = "My plan"
    const val MT5 = "MT5 account"
    const val AUTOPILOT = "Autopilot"
    const val PLAN = "Plan"
    const val DETAILS_TITLE = "Account details"
    const val DETAILS_SUB = "Equity, margin and broker link — for experienced traders"
    const val HOW_TITLE = "How KAVIX AI works"

    /** The plan's name as the customer bought it, else derived from the tariff code. */
    fun planName(subscription: CurrentSubscription?, code: String?): String {
        val fromApi = subscription?.planName?.takeIf { it.isNotBlank() }
        if (fromApi != null) return fromApi
        return planLabel(code).ifBlank { "Your plan" }
    }

    fun status(
        gate: PlanGate,
        subscription: CurrentSubscription?,
        brokerName: String?,
        loginMasked: String?,
        linkOnline: Boolean,
        autopilotOn: Boolean
    ): HomeStatus {
        val (plan, planTone) = when (gate) {
            PlanGate.Unknown -> "Checking your plan…" to StatusTone.WAITING
            PlanGate.NeedsPlan -> "No plan yet — choose one to start" to StatusTone.MISSING
            is PlanGate.Pending -> "${planName(subscription, gate.planCode)} requested — waiting for payment confirmation" to StatusTone.WAITING
            is PlanGate.Trial -> {
                val left = subscription?.trialDaysLeft
                val tail = if (left == null || left < 0) "" else if (left == 1) " · 1 day left" else " · $left days left"
                "${planName(subscription, gate.planCode)} · free trial$tail" to StatusTone.DONE
            }
            is PlanGate.Active -> "${planName(subscription, gate.planCode)} · active" to StatusTone.DONE
        }
        val account = listOfNotNull(brokerName?.takeIf { it.isNotBlank() }, loginMasked?.takeIf { it.isNotBlank() }).joinToString(" · ")
        val (mt5, mt5Tone) = when {
            brokerName == null -> "Not connected yet" to StatusTone.MISSING
            !linkOnline -> "$account — reconnecting" to StatusTone.WAITING
            else -> "$account — connected" to StatusTone.DONE
        }
        val (autopilot, autopilotTone) = if (autopilotOn)
            "ON — KAVIX AI is watching the markets for you" to StatusTone.DONE
        else
            "OFF — KAVIX AI is not trading this account" to StatusTone.MISSING

        // The ribbon says WORKING only when all three lines are done.
        val working = planTone == StatusTone.DONE && mt5Tone == StatusTone.DONE && autopilotTone == StatusTone.DONE
        return HomeStatus(working, if (working) WORKING else NEXT_STEP, plan, planTone, mt5, mt5Tone, autopilot, autopilotTone)
    }
}
