package com.sellatia.trader.data

/**
 * One broker company from the directory: its [code], display [name],
 * alternative names in [aliases], its [servers] and the [regions] it serves.
 */
data class DirectoryBroker(
    val code: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val servers: List<DirectoryServer> = emptyList(),
    val regions: List<String> = emptyList(),
)
