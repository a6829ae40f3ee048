/*
 * Holds one agent row's id, name and status, all plain strings.
 */
package com.sellatia.trader.data

data class BridgeAgentRow(
    val id: String,
    val name: String,
    val status: String,
)
