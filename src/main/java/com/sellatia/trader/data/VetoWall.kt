package com.sellatia.trader.data

/**
 * A data class, so two walls are equal when summary and entries match.
 */
data class VetoWall(val summary: VetoWallSummary, val entries: List<WallEntry>)
