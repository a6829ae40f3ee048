package com.sellatia.trader.data

/** A broker row for the connect broker picker. */
data class ConnectBroker(
    val id: String,
    val name: String,
    val code: String,
    val connectorFamily: String,
    val serverCount: Int,
)
