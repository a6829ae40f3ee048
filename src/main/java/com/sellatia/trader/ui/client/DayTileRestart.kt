/*
 * Holds one day tile's arguments and replays them through restartDayTile when invoked. It has the
 * same fields as DayCellRestart but targets a different function.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.time.LocalDate

/** Restarts the day tile composable with its captured arguments. */
internal class DayTileRestart(
    private val date: LocalDate,
    private val agg: DayAgg?,
    private val fraction: Double,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val changed: Int,
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        // Keeps the field order and appends the Composer and Int last, returning whatever
        // restartDayTile returns.
        return com.sellatia.trader.ui.client.restartDayTile(date, agg, fraction, selected, enabled, modifier, onClick, changed, p1, p2)
    }
}
