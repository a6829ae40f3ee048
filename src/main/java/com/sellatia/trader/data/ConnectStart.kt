/*
 * Immutable value holding a connection id, connector family, bridge secret and optional agent id.
 */
package com.sellatia.trader.data

data class ConnectStart(
    val connectionId: String,
    val connectorFamily: String,
    val bridgeSecret: String,
    val bridgeAgentId: String?,
)
