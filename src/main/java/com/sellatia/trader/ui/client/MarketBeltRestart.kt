/*
 * Captures the market belt's entries, direction map and three click callbacks so restartMarketBelt
 * can be called again with them.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import com.sellatia.trader.data.BeltEntry

/** Restarts the market belt composable with its captured arguments. */
internal class MarketBeltRestart(
    private val entries: List<BeltEntry<SliderQuote>>,
    private val directions: Map<String, Int>,
    private val onPrice: () -> Unit,
    private val onPlan: () -> Unit,
    private val onAd: () -> Unit,
    private val changed: Int,
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        // The three callbacks share one type, so onPrice, onPlan and onAd must stay in this order
        // to reach the right handlers.
        return com.sellatia.trader.ui.client.restartMarketBelt(entries, directions, onPrice, onPlan, onAd, changed, p1, p2)
    }
}
