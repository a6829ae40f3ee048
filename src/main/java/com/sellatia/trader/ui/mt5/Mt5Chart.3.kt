package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.Candle
import com.sellatia.trader.core.ChartPlan
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

@Composable
fun Mt5ChartScreen(
    quote: MobileMarketRow?,
    timeframe: String,
    candles: List<Candle>,
    unavailable: String?,
    positions: List<OpenPosition>,
    onSelectTimeframe: (String) -> Unit,
    plan: ChartPlan? = null,
    onUseAsStop: ((String) -> Unit)? = null,
    onUseAsTarget: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = mt5
    val symbol = quote?.symbol
    // "held" is the candle the user is holding on the chart (the header shows it); "tapped"
    // is the price the user tapped, offered through the action bar as a stop or a target.
    var held by remember(symbol, timeframe) { mutableStateOf<Candle?>(null) }
    // Both states are keyed on symbol and timeframe, so switching either drops a held candle or
    // tapped price that belonged to the previous chart.
    var tapped by remember(symbol, timeframe) { mutableStateOf<Double?>(null) }
    val latest = candles.lastOrNull()
    // With no candles, 0.0 stands in for the last close.
    val decimals = decimalsFor(quote, latest?.close ?: 0.0)
    // Taps only record a price when at least one use-as callback exists. Otherwise onPriceTapped
    // is null and the action bar can never appear.
    val selectablePrices = onUseAsStop != null || onUseAsTarget != null
    Column(modifier = modifier.fillMaxSize().background(colors.ink)) {
        Mt5SymbolStrip(quote)
        Mt5TimeframeBar(timeframe, onSelectTimeframe)
        // The header falls back to the newest candle and counts as live only while nothing is
        // held.
        Mt5OhlcHeader(
            candle = held ?: candles.lastOrNull(),
            decimals = decimals,
            live = held == null,
            timeframe = timeframe,
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.rule))
        // An unavailable message takes precedence over candle data. Fewer than two candles still
        // shows the loading text.
        when {
            unavailable != null -> Box(
                Modifier.fillMaxSize().padding(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    unavailable,
                    color = colors.warning, fontSize = 14.sp,
                    fontFamily = interFamily, style = KavixType.tabular,
                )
            }
            candles.size < 2 -> Box(
                Modifier.fillMaxSize().padding(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Loading price history…",
                    color = colors.dim, fontSize = 14.sp,
                    fontFamily = interFamily, style = KavixType.tabular,
                )
            }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Mt5Chart(
                    candles = candles,
                    timeframe = timeframe,
                    decimals = decimals,
                    liveBid = quote?.bid?.toDoubleOrNull(),
                    positions = positions,
                    onCandleHeld = { held = it },
                    symbol = symbol,
                    plan = plan,
                    onPriceTapped = if (selectablePrices) { p -> tapped = p } else null,
                    modifier = Modifier.fillMaxSize(),
                )
                // Copied to a local because a delegated state property can't be smart-cast to
                // non-null.
                val touched = tapped
                if (touched != null) {
                    // Each action is null when its callback is absent. It hands over
                    // price(touched, decimals) as the String the callback takes, then clears the
                    // tap so the bar closes.
                    val stopAction = onUseAsStop?.let { use ->
                        { use(price(touched, decimals)); tapped = null }
                    }
                    val targetAction = onUseAsTarget?.let { use ->
                        { use(price(touched, decimals)); tapped = null }
                    }
                    TappedPriceBar(
                        tappedPrice = touched,
                        decimals = decimals,
                        onUseAsStop = stopAction,
                        onUseAsTarget = targetAction,
                        onDismiss = { tapped = null },
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
            }
        }
    }
}
