package com.sellatia.trader.ui.kavix

import androidx.compose.ui.unit.dp

/** Spatial tokens. */
object KDim {
    val Gutter = 16.dp
    /**
     * Separates the two text lines of the empty veto-wall panel.
     */
    val GapS = 6.dp
    val GapM = 10.dp
    val GapL = 15.dp
    val Radius = 6.dp
}
