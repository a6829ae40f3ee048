package com.sellatia.trader.data

import kotlinx.coroutines.flow.SharedFlow

/** The market-stream contract: feeds quotes + bars. */
interface MarketFeed {
    /**
     * A hot stream shared by all collectors; [MarketEvent.Status] reports connection health.
     */
    val events: SharedFlow<MarketEvent>
    fun subscribe(symbols: List<String>, timeframe: String)
    fun close()
}
