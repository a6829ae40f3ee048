package com.sellatia.trader.data

import org.json.JSONObject

/** Builds the body for the MetaApi connect request. */
class MetaApiConnectRequest(
    serverName: String,
    login: String,
    val password: String,   // broker trading password — kept out of toString
    accountType: String
) {
    /** Broker server as entered (trimmed). */
    val serverName: String = serverName.trim()
    /** Account number as entered (trimmed). */
    val login: String = login.trim()
    /** "DEMO" unless explicitly REAL — never defaults to live trading. */
    val accountType: String = if (accountType == "REAL") "REAL" else "DEMO"

    /**
     * This JSON holds the password in plain text, unlike toString, so it must not be logged.
     * accountType here is already "REAL" or "DEMO", and only an exact, case-sensitive "REAL" gives
     * "REAL".
     */
    fun body(): JSONObject = JSONObject()
        .put("serverName", serverName)
        .put("login", login)
        .put("password", password)
        .put("accountType", accountType)

    /** Never leak the password into logs. */
    override fun toString() =
        "MetaApiConnectRequest(serverName=$serverName, login=$login, " +
            "accountType=$accountType, password=<redacted>)"
}
