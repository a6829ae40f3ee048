/*
 * Turns broker, agent, plan and demo facts into one AutopilotCore, a tone with a headline and
 * detail line for the Autopilot status. autopilotCore and demoCore are each a single `when` whose
 * first matching branch wins, so branch order sets priority. autopilotCore checks, in order,
 * missing connection, kill switch, halt, offline terminal, pending REAL activation, a live ON
 * state, objective pause, plan gate and authorisation. demoCore handles the demo account alone.
 */
package com.sellatia.trader.data

/**
 * Read on whether the autopilot core is active, with a headline and detail text.
 *
 * [on] is true when the tone is [CoreTone.ON].
 */
data class AutopilotCore(
    val tone: CoreTone,
    val headline: String,
    val detail: String,
) { val on get() = tone == CoreTone.ON }

/**
 * The tone, headline and line under it for the Autopilot status.
 * The headline and the tone always come from this, never from two places.
 */
fun autopilotCore(
    connection: BrokerConnection?,
    agentStatus: String?,
    haltReason: String?,
    gate: PlanGate,
    connecting: Boolean,
    checking: Boolean,
    watching: Int?,
    timeframe: String?,
    realActivationPending: Boolean = false,
): AutopilotCore = when {
    // If connecting and checking are both true, connecting wins because it is tested first.
    connection == null && connecting ->
        AutopilotCore(CoreTone.CHECKING, "Connecting MT5…",
            "This usually takes a minute or two. Autopilot can be switched on once the account is connected.")
    connection == null && checking ->
        AutopilotCore(CoreTone.CHECKING, "Checking your MT5…", "Pull down to refresh if this stays.")

    // The connection facts are checked before the agent status, so an ACTIVE
    // status alone never shows Autopilot as ON.
    connection == null -> AutopilotCore(CoreTone.OFF, "Autopilot OFF", autopilotBlockedReason(null)!!)
    // The `!!` means autopilotBlockedReason must return text here and in the null-connection case,
    // or this throws.
    connection.killSwitch -> AutopilotCore(CoreTone.STOPPED,
        autopilotHeadline(connection, agentStatus), autopilotBlockedReason(connection)!!)
    agentStatus == "HALTED" -> AutopilotCore(CoreTone.STOPPED,
        autopilotHeadline(connection, agentStatus), haltReason ?: "Resume to continue.")
    !connection.terminalConnected -> AutopilotCore(CoreTone.OFF,
        "MT5 is offline", "Autopilot cannot trade until MT5 reconnects.")
    realActivationPending -> AutopilotCore(CoreTone.WAITING,
        "Waiting for KAVIX activation",
        "Your REAL account is connected and KAVIX is watching it. Usually within a few minutes during working hours.")
    // ACTIVE shows ON only once kill switch, halt, offline and pending activation are ruled out
    // and canTurnOnAutopilot agrees; otherwise an ACTIVE agent falls through to the later
    // branches.
    agentStatus == "ACTIVE" && canTurnOnAutopilot(connection) -> {
        // For example, watching = 12 and timeframe = "H1" give "12 symbols · H1", while both null
        // give "", which picks the plain detail text.
        val scope = listOfNotNull(watching?.let { "$it symbols" }, timeframe).joinToString(" · ")
        AutopilotCore(CoreTone.ON, "Autopilot ON · scanning",
            if (scope.isBlank()) "Inside your risk limits" else "Watching $scope · inside your risk limits")
    }
    agentStatus == "PAUSED_OBJECTIVE" -> AutopilotCore(CoreTone.OFF,
        autopilotHeadline(connection, agentStatus),
        "Your objective for this window is met. Nothing new will be opened until it rolls over.")
    gate == PlanGate.NeedsPlan -> AutopilotCore(CoreTone.OFF,
        "Autopilot OFF", "Choose a plan to switch Autopilot on.")
    gate is PlanGate.Pending -> AutopilotCore(CoreTone.OFF, "Autopilot OFF",
        "Your plan request is pending. Autopilot opens once it is active.")
    // Reached only once the plan gate is neither NeedsPlan nor Pending; the fallback text covers a
    // null blocked reason.
    !canTurnOnAutopilot(connection) -> AutopilotCore(CoreTone.OFF,
        "Autopilot OFF",
        autopilotBlockedReason(connection) ?: "Finish authorising Autopilot for this account on the web.")
    else -> AutopilotCore(CoreTone.OFF, "Autopilot OFF",
        "KAVIX will analyse but place nothing until you switch this on.")
}

/**
 * A halt outranks aiOn, and fresh is only checked when the AI is off.
 */
fun demoCore(demo: DemoState): AutopilotCore = when {
    demo.halted -> AutopilotCore(CoreTone.STOPPED, "KAVIX AI stopped · demo",
        demo.haltReason ?: "Resume to continue.")
    demo.aiOn -> {
        // The scope string is built the same way as for the live account.
        val scope = listOfNotNull(demo.watching?.let { "$it symbols" }, demo.timeframe).joinToString(" · ")
        AutopilotCore(CoreTone.ON, "KAVIX AI ON · demo",
            if (scope.isBlank()) "Trading your demo 24/7 on the KAVIX servers"
            else "Watching $scope · 24/7 on the KAVIX servers")
    }
    demo.fresh -> AutopilotCore(CoreTone.OFF, "Demo not started",
        "One tap funds a $10,000 demo and switches KAVIX AI on.")
    else -> AutopilotCore(CoreTone.OFF, "KAVIX AI OFF · demo",
        "Switch it on and KAVIX AI scans your demo on the next tick.")
}
