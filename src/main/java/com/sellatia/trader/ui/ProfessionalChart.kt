package com.sellatia.trader.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.sellatia.trader.core.Candle
import com.sellatia.trader.core.ChartPlan
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.TradeSignal
import com.sellatia.trader.ui.mt5.Mt5Chart

/**
 * Candle chart of a simulated instrument with the live price line and, for a BUY or SELL
 * [signal], its entry, stop and first two targets drawn as the plan overlay. Pans and pinches like
 * the MT5 chart it draws with.
 */
@Composable
fun ProfessionalChart(candles: List<Candle>, instrument: Instrument?, livePrice: Double?, signal: TradeSignal?, modifier: Modifier = Modifier) {
    Mt5Chart(
        candles = candles,
        timeframe = "",
        decimals = instrument?.priceDecimals ?: 5,
        livePrice = livePrice,
        positions = emptyList(),
        onCrosshairCandle = {},
        symbol = instrument?.symbol,
        plan = signal?.direction?.let {
            ChartPlan(it.name, signal.entry, signal.entry, signal.stopLoss, signal.takeProfits.getOrNull(0), signal.takeProfits.getOrNull(1))
        },
        modifier = modifier,
    )
}
