/*
 * Allows the intro only when it hasn't been shown this process and saved state isn't being
 * restored.
 */
package com.sellatia.trader.notify

object IntroGate {
    @Volatile var shownThisProcess: Boolean = false
    fun shouldShow(alreadyShownThisProcess: Boolean, restoringSavedState: Boolean): Boolean =
        !alreadyShownThisProcess && !restoringSavedState
}
