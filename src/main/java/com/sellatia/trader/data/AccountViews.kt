package com.sellatia.trader.data

/**
 * Which account the screen presents, and the texts shown for each.
 *
 * The stored string is the enum name, so a stored value that has no known name decodes to
 * null and the caller falls back to its default.
 */
object AccountViews {
    /**
     * The stored choice is read under this file name and key, so changing either loses the saved
     * view.
     */
    const val PREFS = "kavix_account_view"
    const val KEY = "view"

    /**
     * Exact, case-sensitive match on the enum name, so renaming a constant makes values stored
     * under the old name decode to null.
     */
    fun fromPref(value: String?): AccountView? = AccountView.entries.find { it.name == value }

    /**
     * The account that is really in front of the screen.
     *
     * A stored DEMO holds as long as a demo account is known, and a stored REAL always holds.
     * Otherwise a linked MT5 account means REAL, a known demo means DEMO, and REAL is the
     * default.
     */
    fun effective(saved: AccountView, mt5Linked: Boolean, demoKnown: Boolean): AccountView =
        when {
            // Order matters: a saved DEMO with no known demo falls through, e.g. saved DEMO,
            // mt5Linked true, demoKnown false gives REAL.
            saved == AccountView.DEMO && demoKnown -> AccountView.DEMO
            // A saved REAL wins even when no MT5 account is linked.
            saved == AccountView.REAL -> AccountView.REAL
            // Reached only when the saved choice does not hold: a stale DEMO.
            mt5Linked -> AccountView.REAL
            demoKnown -> AccountView.DEMO
            else -> AccountView.REAL
        }

    const val CONNECTION_KEY = "connection"

    const val REAL_TITLE = "Real MT5 account"
    const val REAL_CHIP = "MT5 account"
    const val DEMO_TITLE = "KAVIX Terminal demo"
    const val DEMO_CHIP = "KAVIX demo"
    const val SWITCH_TITLE = "Switch account"
    const val SHOW_DEMO = "Show demo history"

    const val NO_DEMO_TITLE = "No demo account yet"
    const val NO_DEMO_DETAIL =
        "Start the free demo on Home and its closed trades appear here."

    // Shown on the demo view while the demo has no closed trades yet.
    const val NO_DEMO_TRADES_TITLE = "No closed demo trades yet"
    const val NO_DEMO_TRADES_DETAIL =
        "KAVIX AI trades your demo on the KAVIX servers. Each trade it closes shows here — the " +
            "same history as in KAVIX Terminal."

    /**
     * The lead line above the record numbers, per view: the demo's record is the demo's own
     * closed trades, the real one the closed positions of the connected account.
     */
    fun performanceIntro(view: AccountView): String = when (view) {
        AccountView.DEMO ->
            "Every figure below is calculated from the closed trades on your KAVIX Terminal " +
            "demo — KAVIX AI's and your own. Nothing is estimated."
        AccountView.REAL ->
            "Every figure below is calculated from your closed positions. Nothing is estimated."
    }

    // Shown on the real view while no record account can be named for it (see [recordUnknown]).
    const val RECORD_UNKNOWN =
        "Your growth chart starts here after KAVIX AI closes its first trade on this MT5 " +
            "account."

    /**
     * The account a record screen shows: the demo account on the demo view, the real trading
     * account on the real one. Null on the real view when no separate real account is known.
     */
    fun recordAccountId(
        view: AccountView,
        realTradingAccountId: String?,
        demoAccountId: String?,
    ): String? = when (view) {
        // May be null when no demo account is known.
        AccountView.DEMO -> demoAccountId
        // A real id equal to the demo id is the demo account, not a real one.
        AccountView.REAL -> realTradingAccountId?.takeIf { it != demoAccountId }
    }

    /** A linked MT5 connection and a demo account id, but no account to show the record
     *  for: the one state in which [recordAccountId] lands nowhere. */
    fun recordUnknown(
        view: AccountView,
        realTradingAccountId: String?,
        demoAccountId: String?,
        mt5Linked: Boolean,
    ): Boolean =
        view == AccountView.REAL && mt5Linked && demoAccountId != null &&
            recordAccountId(view, realTradingAccountId, demoAccountId) == null
}
