package com.sellatia.trader.data

/** A server row for a broker. */
data class ConnectServer(
    val id: String,
    val name: String,
    val kind: String,
)
