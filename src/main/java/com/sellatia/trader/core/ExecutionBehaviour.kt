package com.sellatia.trader.core

/**
 * User-selectable trading behaviour, one of three styles:
 *
 *  - CONSERVATIVE: wider stops, higher bar to act, skips counter-trend setups.
 *  - ACTIVE: balanced stops and selectivity.
 *  - AGGRESSIVE: tighter stops, lower bar to act, takes counter-trend setups.
 */
enum class ExecutionBehaviour(val label: String, val note: String) {
    /**
     * Declared from most to least cautious, so ordinal follows that order.
     */
    CONSERVATIVE("Conservative", "Wider stops, higher bar to act, skips counter-trend"),
    ACTIVE("Active", "Balanced stops and selectivity"),
    AGGRESSIVE("Aggressive", "Tighter stops, lower bar to act, takes counter-trend"),
}
