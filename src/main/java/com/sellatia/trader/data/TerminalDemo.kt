package com.sellatia.trader.data

import java.util.Locale

/**
 * The ZENTRO Terminal demo account.
 */
object TerminalDemo {
    /** The terminal's web app. */
    const val URL = "https://terminal.zentro.example"

    /** Starting demo balance. */
    const val START_BALANCE = "10000.00"

    /** ZENTRO Terminal login summary. */
    const val ACCOUNT_LINE = "ZENTRO Terminal demo account · same login"

    /**
     * Tells the user the terminal login uses this app's email and password.
     */
    const val LOGIN_NOTE =
        "Same demo account, same balance — same email and password as this app."

    /** Default plan package code. */
    const val DEFAULT_PACKAGE = "AI_DAILY_TRADER"

    /** Label for the balance line of the terminal demo. */
    const val BALANCE_LABEL = "Demo balance · ZENTRO Terminal"

    /** Button that hands the user off to the terminal. */
    const val OPEN_TERMINAL = "Open ZENTRO Terminal"

    /** Link to the terminal's trade history. */
    const val HISTORY_LINK = "Demo trade history"

    /** Environment codes that mark a demo connection. */
    private val DEMO_ENVIRONMENTS = setOf("PRACTICE", "SANDBOX", "DEMO", "PAPER")

    /**
     * True when the environment code, trimmed and upper-cased, is one of the
     * demo codes.
     */
    fun isDemoEnvironment(environment: String?): Boolean =
        environment?.trim()?.uppercase(Locale.ENGLISH) in DEMO_ENVIRONMENTS

    /**
     * True for a demo-environment connection that is not bound to an MT5 account.
     */
    fun isTerminalDemo(environment: String?, mt5Bound: Boolean): Boolean =
        !mt5Bound && isDemoEnvironment(environment)

    /**
     * The balance label for the given positions source; without a source the
     * terminal demo still gets the demo balance label.
     */
    fun equityLabel(source: String?, terminalDemo: Boolean): String = when {
        // A known source decides the label whatever terminalDemo is; the flag only counts when
        // source is null, and unrecognised sources fall through to plain "Equity".
        source == "VENUE" -> "Equity · MT5 account"
        // Kept in step with showLinks: practice-ledger positions and sourceless terminal demos get
        // both the demo label and the terminal links.
        source == "PRACTICE_LEDGER" -> BALANCE_LABEL
        source == null && terminalDemo -> BALANCE_LABEL
        else -> "Equity"
    }

    /**
     * Whether the open-trades / trade-history sheets carry the terminal links.
     */
    fun showLinks(source: String?, terminalDemo: Boolean): Boolean =
        source == "PRACTICE_LEDGER" || (source == null && terminalDemo)
}
