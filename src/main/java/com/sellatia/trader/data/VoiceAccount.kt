package com.sellatia.trader.data

/** Which account the voice desk trades on. */
object VoiceAccount {
    /**
     * The one book the whole voice feature may touch: the exact account whose orders the
     * dashboard is showing right now.
     *
     * In DEMO view that is the demo book; unconnected -> null. In REAL view it is the real
     * trading account, unless it is the demo book itself; a demo reading can never be
     * passed off as a real one.
     */
    fun shownTradingAccountId(
        view: AccountView,
        realTradingAccountId: String?,
        demoAccountId: String?,
    ): String? = when (view) {
        AccountView.DEMO -> demoAccountId
        // A real id equal to the demo id gives null, so REAL view never resolves to the demo book.
        // A null demo id lets any real id through.
        AccountView.REAL -> realTradingAccountId?.takeIf { it != demoAccountId }
    }

    /** The app account that goes with [shownTradingAccountId] - null on any mismatch. */
    fun orderAccount(
        view: AccountView,
        realTradingAccountId: String?,
        demoAccountId: String?,
        appAccount: TradingAccountSummary?,
    ): TradingAccountSummary? {
        val id = shownTradingAccountId(view, realTradingAccountId, demoAccountId) ?: return null
        // A summary for any other account, or a null one, gives null rather than falling back to a
        // different book.
        return appAccount?.takeIf { it.id == id }
    }

    /** Real money unless the view is DEMO or the shown MT5 book is a demo one. */
    fun real(view: AccountView, shownMt5Kind: String?): Boolean =
        view != AccountView.DEMO && AccountLabels.kindOf(shownMt5Kind) != AccountKind.MT5_DEMO

    // Shown when the account on screen is not ready for a voice order; [NOT_READY_HI] is
    // the Hinglish wording.
    const val NOT_READY = "This call trades only the account on your screen, and that " +
        "account is not ready for a voice order yet. Pick it again in the account switch " +
        "at the top, or place the trade in MT5."
    const val NOT_READY_HI = "Yeh call sirf screen wale account pe trade karti hai, aur " +
        "woh account abhi voice order ke liye ready nahi hai. Upar account switch se use " +
        "dobara chuniye, ya MT5 me trade lagaiye."
}
