package com.sellatia.trader.ui.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.data.BeltEntry
import com.sellatia.trader.data.BeltKind

/** Item content of the market belt; the entries repeat by index. */
internal fun MarketBeltItem(
    entries: List<BeltEntry<SliderQuote>>,
    directions: Map<String, Int>,
    onPrice: () -> Unit,
    onPlan: () -> Unit,
    onAd: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = entries[index % entries.size]
    when (entry) {
        is BeltEntry.Price -> BeltPrice(
            entry.quote,
            directions[entry.quote.symbol] ?: 0,
            onPrice,
        )

        is BeltEntry.Info -> BeltInfoChip(
            entry.info,
            if (entry.info.kind == BeltKind.PLAN) onPlan else onAd,
        )
    }
}
