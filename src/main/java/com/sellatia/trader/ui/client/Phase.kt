/*
 * Names five internal states: starting, listening, thinking, speaking and idle.
 */
package com.sellatia.trader.ui.client

internal enum class Phase {
    STARTING, LISTENING, THINKING, SPEAKING, IDLE
}
