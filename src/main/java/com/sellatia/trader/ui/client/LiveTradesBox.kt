/*
 * Shows the linked account's live positions and then its pending orders in one inset list, under a
 * header that counts the positions and sums their floating result. Visibility goes to the caller
 * through onVisible: once when the box enters composition, and through the returned disposer when
 * it leaves. Positions come from state.brokerPositions, with null read as empty. When hidden is
 * true, each position row keeps its title but masks its value.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.LiveTradesRules
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxText

/**
 * The linked account's open trades and working orders, read live while the box is on screen
 * ([onVisible] true on entry, false on leaving). [hidden] masks the money figures.
 */
@Composable
fun LiveTradesBox(
    state: ClientState,
    currency: String?,
    hidden: Boolean = false,
    onVisible: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Keyed on Unit, so this runs once per entry into composition and not on recomposition; the
    // result it returns is disposed when the box leaves.
    DisposableEffect(Unit) {
        onVisible(true)
        LiveTradesVisibilityDisposer(onVisible)
    }
    val positions = state.brokerPositions.orEmpty()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The subtitle joins only the non-null parts with " · ". A null floating total drops that
        // part, and a total that money() can't format shows "—".
        SectionHeader(
            "Live trades",
            listOfNotNull(
                LiveTradesRules.openCount(positions.size),
                LiveTradesRules.floatingTotal(positions)?.let { "floating " + (if (hidden) "••••••" else LiveTradesRules.money(it.toString(), currency) ?: "—") },
            ).joinToString(" · "),
        )
        Mt5SyncPill(state)
        StatusLine(state.brokerPositionsError, color = fxGold)
        InsetGroup {
            if (positions.isEmpty()) {
                // The empty line depends on whether the autopilot agent's status is exactly
                // "ACTIVE" and on its last run time.
                InsetRow(LiveTradesRules.emptyLine(state.autopilot?.agent?.status == "ACTIVE", state.autopilot?.agent?.lastRunAt))
            }
            positions.forEachIndexed { i, p ->
                if (i > 0) Rule()
                if (hidden) InsetRow(LiveTradesRules.title(p), "••••••", valueColor = fxText) else PositionRow(p, currency)
            }
            // Every order row starts with a divider and sits after all the positions in the same
            // group.
            state.brokerOrders.forEach { o ->
                Rule()
                InsetRow(o.symbol, subtext = LiveTradesRules.orderLine(o), value = "Pending")
            }
        }
    }
}
