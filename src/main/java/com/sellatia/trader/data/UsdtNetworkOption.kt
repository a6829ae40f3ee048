package com.sellatia.trader.data

/**
 * One payment network the API offers, with the address to send to on it.
 * [feeNote] is the support line to show under the address.
 */
data class UsdtNetworkOption(
    val network: String,
    /** The chain's own name. Falls back to [network] when the API sends none. */
    val chain: String,
    val address: String,
    /** Short support line, or null when there is nothing worth showing. */
    val feeNote: String?,
)
