package com.sellatia.trader

import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.Position

/** One position row: the held position plus the values shown for it. */
data class PositionRow(
    val position: Position,
    val instrument: Instrument,
    val price: Double,
    val pnlUsd: Double,
    val pips: Double,
    val rMultiple: Double,
    val progressToTarget: Float,
)
