/*
 * Holds the arguments of one amount field call and replays them when invoked as a function of a
 * Composer and an Int.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restarts the amount field composable with its captured arguments. */
internal class AmountFieldRestart(
    private val label: String,
    private val hint: String,
    private val amount: Long,
    private val modifier: Modifier,
    private val value: Double?,
    private val onValueChange: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        // Passes every stored argument in declared order, then the Composer and Int it received,
        // to restartAmountField, and returns whatever that returns.
        return com.sellatia.trader.ui.client.restartAmountField(label, hint, amount, modifier, value, onValueChange, changed, changed1, p1, p2)
    }
}
