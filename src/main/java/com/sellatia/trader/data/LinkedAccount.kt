package com.sellatia.trader.data

/** Tagged snapshot of the signed-in operator's linked account. */
sealed class LinkedAccount {
    /** The broker connection; null unless the account is linked. */
    open val connection: BrokerConnection?
        get() = null

    /**
     * Only this case overrides connection; None, Unknown and Connecting all report null.
     */
    data class Linked(override val connection: BrokerConnection) : LinkedAccount()
    object None : LinkedAccount()
    object Unknown : LinkedAccount()

    /** MetaApi account whose connection is still being set up. */
    data class Connecting(val row: MetaApiConnectionRow) : LinkedAccount()
}
