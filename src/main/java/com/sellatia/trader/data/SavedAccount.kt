package com.sellatia.trader.data

/** Non-secret details of an account the user has connected before. Holds no
 * password or token. */
data class SavedAccount(
    val brokerCode: String,
    val brokerName: String,
    val brokerId: String?,
    val serverName: String,
    val serverId: String?,
    val serverKind: String,
    val login: String,
    val savedAt: Long,
)
