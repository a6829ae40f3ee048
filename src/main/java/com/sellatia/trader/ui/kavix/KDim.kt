/*
 * Shared spacing and corner-radius sizes, in dp, for console layouts.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.ui.unit.dp

/** Spatial tokens. */
object KDim {
    val gutter = 16.dp
    val gapS = 6.dp
    val gapM = 10.dp
    val gapL = 15.dp
    val radius = 6.dp
}
