/*
 * Holds one broker connection as an immutable data class: identifiers, account settings, terminal
 * and trading flags, optional figures and health, plus snapshot age, staleness and banner or
 * warning text.
 */
package com.sellatia.trader.data

/**
 * Every field except health must be passed; health defaults to null, and currency, leverage,
 * figures and lastSnapshotAt also accept null.
 */
data class BrokerConnection(
    val id: String,
    val brokerName: String,
    val serverName: String,
    val loginMasked: String,
    val accountKind: String,
    val marginMode: String,
    val currency: String?,
    val leverage: Int?,
    val credentialAccessMode: String,
    val accessMode: String,
    val terminalAutoTradingEnabled: Boolean?,
    val kavixExecutionCapability: String?,
    val status: String,
    val mode: String,
    val killSwitch: Boolean,
    val terminalConnected: Boolean,
    val tradeAllowed: Boolean,
    val tradeExpert: Boolean,
    val agentName: String,
    val terminalInstanceKey: String,
    val figures: BrokerFigures?,
    val lastSnapshotAt: String?,
    val ageSeconds: Int?,
    val stale: Boolean,
    val readOnlyBanner: String,
    val accessWarning: String?,
    val freshnessWarning: String?,
    val health: BrokerHealth? = null,
)
