package com.sellatia.trader.data

/**
 * One server of a directory broker: its [name], [kind] and [source].
 */
data class DirectoryServer(
    val name: String,
    val kind: String,
    val source: String,
)
