package com.sellatia.trader.data

/**
 * The words shown while a real MT5 connection waits for the KAVIX activation, and once it is
 * ready.
 */
object ActivationCopy {
    /**
     * TITLE, WHAT and WHEN describe the waiting state; stillWaiting adds the last-check time only
     * when one is known.
     */
    const val TITLE = "Waiting for KAVIX activation"

    const val WHAT =
        "Your REAL account is connected and KAVIX is watching it. Auto-trading on real " +
            "money starts only after the KAVIX team activates it."

    const val WHEN = "Usually within a few minutes during working hours."

    /**
     * The still-waiting line, with the time of the last check when one is known.
     */
    fun stillWaiting(clock: String?): String =
        if (clock == null) "Still waiting… we check again by ourselves every 20 seconds."
        else "Still waiting… last checked $clock. We check again by ourselves every 20 seconds."

    /**
     * ActivationWait.ready counts both ACTIVE and NOT_NEEDED as ready.
     */
    const val READY_TITLE = "Autopilot ready — turn it on"

    const val READY_WHAT =
        "The KAVIX team activated your REAL account. Read the terms, tick the box and turn " +
            "Autopilot on when you want it."
}
