package com.sellatia.trader.ui.mt5

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.contentDescription
import com.sellatia.trader.core.Candle
import com.sellatia.trader.core.ChartPlan
import com.sellatia.trader.core.ChartViewport
import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.ui.chartGestures
import com.sellatia.trader.ui.interFamily

@Composable
fun Mt5Chart(
    candles: List<Candle>,
    timeframe: String,
    decimals: Int,
    livePrice: Double?,
    positions: List<OpenPosition>,
    onCrosshairCandle: (Candle?) -> Unit,
    symbol: String? = null,
    venueTime: Boolean = false,
    plan: ChartPlan? = null,
    /** Invoked with the price under a tap inside the plot. Null leaves chart taps inert. */
    onPriceTapped: ((Double) -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Opt-in terminal dress, including the EMA 20/50 overlays. Off by default. */
    terminalStyle: Boolean = false,
    /** The live Ask price; Bid ([livePrice]) sets the close. */
    askPrice: Double? = null,
) {
    val c = mt5
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val axisWidthPx = with(density) { 58.dp.toPx() }
    val timeAxisPx = with(density) { 16.dp.toPx() }

    // Viewport: how many bars are shown and where. Reset whenever the symbol or
    // timeframe changes.
    val defaultVisible = 48
    var viewport by remember(symbol, timeframe) { mutableStateOf(ChartViewport(defaultVisible)) }
    // The crosshair also clears when the symbol or timeframe changes.
    var crosshair by remember(symbol, timeframe) { mutableStateOf<Offset?>(null) }
    var plotSize by remember { mutableStateOf(IntSize.Zero) }
    // The price↔pixel mapping the draw pass used this frame; taps read prices
    // back from it.
    val drawnScale = remember { DrawnScale() }

    // Live price: ease the last candle toward the latest tick over 900 ms instead of
    // jumping from quote to quote.
    val priceAnchor = candles.lastOrNull()?.open ?: livePrice ?: 0.0
    // The animation runs on Float, so it eases the offset from the last bar's open rather than the
    // raw price. A small delta keeps sub-pip precision that a full price stored as Float would
    // lose. For example, an open of 1.08400 and a tick of 1.08456 animate 0.0 to 0.00056.
    val livePriceTarget = (livePrice ?: priceAnchor) - priceAnchor
    val animatedLivePriceDelta by animateFloatAsState(
        targetValue = livePriceTarget.toFloat(),
        animationSpec = tween(900, easing = LinearEasing),
        label = "live-price",
    )
    // With no live price, the loaded candles are drawn untouched.
    val smoothPrice = if (livePrice != null) priceAnchor + animatedLivePriceDelta else null

    // The last bar's high and low widen to take in the eased close, so the body never pokes past
    // its own wick. The list keeps the same size as candles, which the viewport range below relies
    // on.
    val displayedCandles = remember(candles, smoothPrice) {
        if (candles.isEmpty() || smoothPrice == null) candles
        else candles.dropLast(1) + candles.last().let { last ->
            last.copy(
                high = maxOf(last.high, smoothPrice),
                low = minOf(last.low, smoothPrice),
                close = smoothPrice,
            )
        }
    }

    // Overlays feed the WHOLE loaded slice going back — EMA needs history
    // before the visible window, and indexing stays full-candles-aligned.
    // Skipped entirely for surfaces that don't opt into the terminal dress.
    val ema20 = remember(displayedCandles, terminalStyle) { if (terminalStyle) TerminalOverlays.ema(displayedCandles, 20) else emptyList() }
    val ema50 = remember(displayedCandles, terminalStyle) { if (terminalStyle) TerminalOverlays.ema(displayedCandles, 50) else emptyList() }

    val range = viewport.range(candles.size)
    // Empty-safe slice: an empty range yields no bars, and the end is clamped to
    // the list size.
    val visibleStart = range.first.coerceAtLeast(0)
    val visibleCount = if (range.isEmpty()) 0 else range.count()
    val visible = remember(displayedCandles, visibleStart, visibleCount) {
        if (visibleCount == 0) emptyList()
        else displayedCandles.subList(visibleStart, (visibleStart + visibleCount).coerceAtMost(displayedCandles.size))
    }

    // Crosshair resolves to a candle by which "slot" the finger is over.
    val plotW = plotSize.width - axisWidthPx
    // barW stays 0 until the canvas is measured and while no bars are visible. The crosshair then
    // resolves to nothing instead of dividing by zero.
    val barW = if (plotW > 0f && visible.isNotEmpty()) plotW / visible.size else 0f
    // The slot is x divided by barW. With plotW 480 and 48 bars, barW is 10, so x 125 picks bar
    // 12. A press over the price axis clamps to the last bar.
    val hovered = crosshair?.let { p ->
        if (barW > 0f) visible.getOrNull((p.x / barW).toInt().coerceIn(0, visible.lastIndex)) else null
    }
    // Keyed on the candle, the callback fires only when the hovered bar changes, including null
    // when the press ends.
    LaunchedEffect(hovered) { onCrosshairCandle(hovered) }

    val axisLabelStyle = TextStyle(color = c.faint, fontSize = 12.sp, fontFamily = interFamily, fontFeatureSettings = "tnum")
    val liveLineDash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
    // A tap inside the plot reads the price under it back. Only acts when the
    // caller passed onPriceTapped.
    Box(modifier.background(c.ink)) {
        Canvas(
            Modifier
                .fillMaxSize()
                .onSizeChanged { plotSize = it }
                .semantics {
                    contentDescription =
                        "Candlestick chart, ${candles.size} candles on $timeframe. Pinch to zoom, drag to pan, press and hold for the crosshair, double tap to reset."
                }
                .chartGestures(
                    viewport = { viewport },
                    candleCount = { candles.size },
                    barWidthPx = { barW },
                    priceAxisStart = { plotW },
                    onViewport = { viewport = it },
                )
                .pointerInput(symbol, timeframe, onPriceTapped) {
                    detectTapGestures(
                        onPress = { p ->
                            // The crosshair follows the press and clears on release.
                            crosshair = p
                            tryAwaitRelease()
                            crosshair = null
                        },
                        onDoubleTap = { viewport = viewport.reset(defaultVisible) },
                        onTap = { offset ->
                            if (onPriceTapped != null && offset.x <= size.width - axisWidthPx && offset.y <= size.height - timeAxisPx) {
                                // When no price can be read back from the last drawn frame, the
                                // tap is dropped.
                                drawnScale.priceAt(offset.y)?.let(onPriceTapped)
                            }
                        },
                    )
                },
        ) {
            // Draws candles, overlays, axes and the crosshair.
            drawMt5Chart(axisWidthPx, timeAxisPx, visible, positions, plan, smoothPrice, terminalStyle, askPrice, drawnScale, ema20, ema50, c, textMeasurer, decimals, liveLineDash, hovered, timeframe, venueTime, axisLabelStyle, visibleStart, livePrice, crosshair, this)
        }
    }
}
