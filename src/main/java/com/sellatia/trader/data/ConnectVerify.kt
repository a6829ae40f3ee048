/*
 * Pairs a verification flag and optional reason with the checked BrokerConnection.
 */
package com.sellatia.trader.data

data class ConnectVerify(
    val verified: Boolean,
    val reason: String?,
    val connection: BrokerConnection,
)
