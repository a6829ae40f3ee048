/*
 * Stores one fraction bar's fraction, index, selection flag, modifier and changed value for a
 * later replay.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restarts the fraction bar composable with its captured arguments. */
internal class FractionBarRestart(
    private val fraction: Double,
    private val index: Int,
    private val selected: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        // Hands these to restartFractionBar in that order, plus the received Composer and Int.
        return com.sellatia.trader.ui.client.restartFractionBar(fraction, index, selected, modifier, changed, p1, p2)
    }
}
