package com.sellatia.trader.data

/**
 * The home Records card — pure decisions, no Android/Compose: WHICH account the stats come from
 * (and whether they are marked demo), plus the card's fixed texts.
 */
object HomeRecords {
    /** Demo mode always shows the KAVIX demo account; a connected customer sees only THEIR broker
     *  account's numbers. One that is connected but whose real account is not known (or is the
     *  demo account) is Unknown — it never falls back to the shared KAVIX demo account. A customer
     *  who is not connected sees the demo account as a teaser. */
    fun source(view: AccountView, mt5Linked: Boolean, realTradingAccountId: String?,
               demoAccountId: String?): HomeRecordSource = when (view) {
        AccountView.DEMO -> if (demoAccountId != null) HomeRecordSource.Account(demoAccountId, demo = true, teaser = false) else HomeRecordSource.None
        else -> if (mt5Linked) {
            if (realTradingAccountId != null && realTradingAccountId != demoAccountId)
                HomeRecordSource.Account(realTradingAccountId, demo = false, teaser = false)
            else HomeRecordSource.Unknown
        } else if (demoAccountId != null) HomeRecordSource.Account(demoAccountId, demo = true, teaser = true) else HomeRecordSource.None
    }

    /** Growth-chart titles for the demo and the real view. */
    const val DEMO_TITLE = "KAVIX demo growth"
    const val REAL_TITLE = "MT5 account growth"

    /** The line shown in place of the chart when there is no closed trade. */
    const val EMPTY = "No closed trades yet. The growth chart starts with the first closed trade — nothing is drawn before that."

    /** The teaser chart's line: the demo figures are not the customer's broker figures. */
    const val TEASER_NOTE = "KAVIX demo — virtual money on the KAVIX servers, not your broker account. Demo results are not a promise of real results. Connect your broker to see your own growth here."

    const val DAYS = 90
}
