package com.sellatia.trader.data

/**
 * A grid tile that the parent should render: a [label], the formatted
 * [value], whether the value is [missing], an optional [note], a [tone]
 * and whether the tile is a [lead] tile.
 */
data class FigureTile(
    val label: String,
    val value: String,
    val missing: Boolean = false,
    val note: String? = null,
    val tone: Int = 0,
    val lead: Boolean = false,
)
