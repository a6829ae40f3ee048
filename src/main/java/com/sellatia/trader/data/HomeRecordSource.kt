package com.sellatia.trader.data

/**
 * Which trading account the home stats belong to.
 */
sealed interface HomeRecordSource {
    /** Right now we do not know which account. */
    object Unknown : HomeRecordSource
    /** There is no account to show. */
    object None : HomeRecordSource
    data class Account(val tradingAccountId: String, val demo: Boolean, val teaser: Boolean) : HomeRecordSource
}
