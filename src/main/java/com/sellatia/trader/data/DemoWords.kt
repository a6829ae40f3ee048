package com.sellatia.trader.data

/**
 * What the demo screen says about itself, derived purely from {@link DemoState}.
 */
internal object DemoWords {

    const val PILL = "DEMO · KAVIX TERMINAL"

    const val WHAT = "KAVIX AI trades a $10,000 demo for you on the KAVIX servers, 24/7 — app open or not. " +
        "Virtual money, live prices, a stop loss on every trade. " +
        "The same demo opens in KAVIX Terminal with this login."

    const val RUNNING = "KAVIX AI is trading this demo on the KAVIX servers, 24/7 — app open or not. " +
        "Every trade carries a stop loss; pause it any time."

    const val PAUSED = "KAVIX AI is paused on this demo. Open positions keep their stop and target. " +
        "Turn it on and it scans again on the next tick."

    /** Fresh demo: the button that starts it. */
    const val START = "Start free demo"

    /** Paused or stopped: the labels for switching the AI. */
    const val TURN_ON = "Turn KAVIX AI on"
    const val PAUSE = "Pause KAVIX AI"
    const val RESUME = "Resume KAVIX AI"
    const val OPEN = "Open KAVIX Terminal"
    const val HISTORY = "Demo trade history"

    const val AI_ON = "KAVIX AI ON"
    const val AI_OFF = "KAVIX AI OFF"
    const val AI_HALTED = "STOPPED"

    const val UNKNOWN = "Reading your demo…"
    const val STARTING = "Starting your demo…"

    /** Shown once a fresh demo has been funded. */
    const val STARTED =
        "Your demo is on. KAVIX AI now trades it 24/7 inside the Balanced limits " +
        "(1% per trade, 3% day stop) — pause it any time."

    const val DISCLAIMER = "Demo results are not a promise of real results."

    /** The status pill on demo cards. */
    fun aiPill(demo: DemoState?): String = when {
        demo == null -> AI_OFF
        // halted outranks aiOn, so a halted demo reads STOPPED even with aiOn set.
        demo.halted -> AI_HALTED
        demo.aiOn -> AI_ON
        else -> AI_OFF
    }

    fun body(demo: DemoState?): String = when {
        demo == null -> UNKNOWN
        demo.halted -> HALTED
        demo.aiOn -> RUNNING
        // fresh counts only once halted and aiOn are both false.
        demo.fresh -> WHAT
        else -> PAUSED
    }

    const val HALTED =
        "KAVIX AI was stopped on this demo. Resume to let it scan again."

    /** The primary button's label, or null when the screen owes the user no
     *  action (the AI is live — turning it off is the switch below). */
    fun primary(demo: DemoState?, busy: Boolean): String? = when {
        // busy outranks every state, a null demo included, so a pending action always shows
        // STARTING.
        busy -> STARTING
        demo == null -> null
        // Checked before halted, unlike aiPill and body, so a demo that is both on and halted gets
        // no primary button.
        demo.aiOn -> null
        demo.halted -> RESUME
        demo.fresh -> START
        else -> TURN_ON
    }

    /** The switch's sub-line, built only from what the demo row says. */
    fun switchSub(demo: DemoState?, busy: Boolean): String = when {
        busy -> "Working…"
        demo == null -> UNKNOWN
        // A null haltReason falls back to the generic HALTED text.
        demo.halted -> demo.haltReason ?: HALTED
        // With nothing left to join, or only a blank timeframe, the fallback line shows; watching
        // 12 with timeframe M15 reads "Scanning 12 symbols · M15".
        demo.aiOn -> listOfNotNull(
            demo.watching?.let { "Scanning $it symbols" },
            demo.timeframe,
        ).joinToString(" · ").ifBlank { "On · trading 24/7 on the KAVIX servers" }
        demo.fresh -> "Off · one tap funds the demo and switches KAVIX AI on"
        else -> "Off · positions keep their stop and target"
    }
}
