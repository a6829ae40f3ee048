/*
 * Lists the states the agent can be in, each with a short uppercase label and a plain sentence for
 * display. The helper properties sort the states into acting, awaiting the trader and halted
 * groups.
 */
package com.sellatia.trader.data

enum class KavixStatus(val label: String, val plain: String) {
    SETUP_REQUIRED("SETUP REQUIRED", "Connect your MT5 account to begin."),
    CONNECTING("CONNECTING", "Pairing with your MetaTrader terminal."),
    MONITORING("MONITORING", "Watching your instruments. No plan yet."),
    ANALYSING("ANALYSING", "Reading your broker's prices now."),
    PLAN_READY("PLAN READY", "A plan is ready for your review."),
    AUTHORIZATION_REQUIRED("AUTHORIZATION REQUIRED", "This plan needs your permission to proceed."),
    PAPER_ACTIVE("PAPER ACTIVE", "Trading on paper at your broker's real prices."),
    LIVE_ACTIVE("LIVE ACTIVE", "Trading live with your authorised limits."),
    PAUSED("PAUSED", "Paused by you. Nothing new will be opened."),
    EMERGENCY_STOPPED("EMERGENCY STOPPED", "Stopped. KAVIX will not act until you resume."),
    ;

    /**
     * step is the declaration index, so reordering the entries changes every later step number.
     */
    val step: Int get() = ordinal
    val isActing: Boolean get() = this == PAPER_ACTIVE || this == LIVE_ACTIVE
    val awaitsTrader: Boolean get() = this == PLAN_READY || this == AUTHORIZATION_REQUIRED
    val isHalted: Boolean get() = this == PAUSED || this == EMERGENCY_STOPPED
}
