/*
 * Renders an MT5-styled chart screen: symbol strip, timeframe strip and OHLC header, then either a
 * message or the candlestick chart with an optional tapped-price action bar. Mt5ChartScreen owns
 * the held candle and the tapped price. Mt5Chart owns the viewport, the crosshair point and an
 * animated live price, and passes them to drawChart each frame. drawChart computes the price
 * range, records it in the shared DrawnScale, then paints grid, volume, candles, overlays, levels,
 * live tags and crosshair in that order, so later layers sit on top. Taps turn a y position back
 * into a price through the scale the last draw recorded.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import androidx.compose.foundation.layout.Spacer
import com.sellatia.trader.core.Candle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.sellatia.trader.core.ChartPlan
import com.sellatia.trader.data.OpenPosition
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.semantics.contentDescription
import com.sellatia.trader.core.ChartViewport
import com.sellatia.trader.ui.chartGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import kotlin.math.max
import kotlin.math.min

/**
 * Width reserved at the right edge of the canvas for price labels; the plot is the canvas width
 * minus this, and taps landing in it are ignored.
 */
private const val AXIS_WIDTH_DP = 58

/**
 * Height reserved at the bottom for time labels; it is subtracted from the canvas height to get
 * the plot height, and taps below the plot are ignored.
 */
private const val TIME_AXIS_HEIGHT_DP = 16

/**
 * Bar count for a fresh viewport, and also the count a double tap resets to.
 */
private val DEFAULT_VISIBLE = 48

/**
 * Day of month plus 24-hour time, for example "07 14:30"; Locale.US keeps digits fixed whatever
 * the device locale is.
 */
private val INTRADAY_TIME = DateTimeFormatter.ofPattern("dd HH:mm", Locale.US)

/**
 * Day and short English month, for example "07 Mar", used only for daily and weekly bars.
 */
private val DAILY_TIME = DateTimeFormatter.ofPattern("dd MMM", Locale.US)

/** Axis label for a bar time; daily and weekly bars show only the date. */
private fun stamp(millis: Long, apiTimeframe: String, venueTime: Boolean = false): String {
    // With venueTime the bar is formatted in UTC, otherwise in the device zone, so the same bar
    // can show a different hour, or even a different day, on two devices.
    val zoned: ZonedDateTime = Instant.ofEpochMilli(millis)
        .atZone(if (venueTime) ZoneId.of("UTC") else ZoneId.systemDefault())
    // Any code other than the exact strings "1D" and "1W" gets the intraday pattern, including
    // codes that are not in MT5_TIMEFRAMES.
    return zoned.format(
        if (apiTimeframe != "1D" && apiTimeframe != "1W") INTRADAY_TIME else DAILY_TIME
    )
}

/** Price precision from the live quote, else a magnitude guess. */
private fun decimalsFor(quote: MobileMarketRow?, sample: Double): Int {
    // Counts the characters after the first dot in the bid string, so "1.08452" gives 5 and
    // "2350.1" gives 1; a missing quote, a missing bid, or a bid with no dot gives 0.
    val fromQuote = quote?.bid?.substringAfter('.', "")?.length ?: 0
    return when {
        // Only 1 to 8 places are taken from the quote; 0 or more than 8 falls through to the
        // magnitude rule below.
        fromQuote in 1..8 -> fromQuote
        // Without usable quote precision, a sample of 100 or more in either sign gets 2 places, so
        // 2350.4 shows as "2350.40", while 1.0845 falls to the 5-place default.
        abs(sample) >= 100.0 -> 2
        else -> 5
    }
}

/**
 * Fixed-point output with exactly decimals places under Locale.US, so the separator is always a
 * dot; 1.084523 with 5 decimals gives "1.08452". The stop and target callbacks receive this
 * rounded string, not the raw number.
 */
private fun price(value: Double, decimals: Int): String =
    String.format(Locale.US, "%." + decimals + "f", value)

/** MT5's terminal period strip, in the API's timeframe codes. */
val MT5_TIMEFRAMES = listOf(
    "M1" to "1m",
    "M5" to "5m",
    "M15" to "15m",
    "M30" to "30m",
    "H1" to "1H",
    "H4" to "4H",
    "D1" to "1D",
    "W1" to "1W",
)

/**
 * Horizontally scrollable strip with one clickable cell per MT5_TIMEFRAMES entry, in list order.
 * The cell whose API code equals selected is filled and bold. Clicking any cell, including the
 * active one, calls onSelect with that cell's API code rather than its label. A selected value
 * outside the list leaves every cell inactive.
 */
@Composable
fun Mt5TimeframeBar(
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = mt5
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(c.header)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((label, code) in MT5_TIMEFRAMES) {
            val active = code == selected
            Box(
                modifier = Modifier
                    .background(if (active) c.accentFill else Color.Transparent)
                    .clickable { onSelect(code) }
                    .padding(horizontal = 11.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    label,
                    color = if (active) c.onAccentFill else c.dim,
                    fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = interFamily,
                    style = KavixType.tabular,
                )
            }
        }
    }
}

// Draws the OHLC header row and one labelled price cell.
@Composable
private fun Mt5OhlcHeader(
    candle: Candle?,
    decimals: Int,
    live: Boolean,
    timeframe: String,
) {
    val c = mt5
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.header)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no candle the row shows dashes instead of prices, so the header keeps its place
        // while history is loading.
        if (candle == null) {
            Text(
                "O — H — L — C —",
                color = c.dim,
                fontSize = 12.5.sp,
                fontFamily = interFamily,
                style = KavixType.tabular,
            )
        } else {
            // One tint covers all four values: bull when the close is at or above the open, so a
            // flat candle counts as bullish.
            val tint = if (candle.close >= candle.open) c.bull else c.bear
            Ohlc("O", price(candle.open, decimals), tint)
            Ohlc("H", price(candle.high, decimals), tint)
            Ohlc("L", price(candle.low, decimals), tint)
            Ohlc("C", price(candle.close, decimals), tint)
            Spacer(Modifier.weight(1f))
            // live means no candle is held, so the header is showing the newest bar and says
            // "latest" instead of a time; the stamp here uses the default device-zone formatting.
            Text(
                if (live) "latest" else stamp(candle.openTime, timeframe),
                color = c.faint,
                fontSize = 13.sp,
                fontFamily = interFamily,
                style = KavixType.tabular,
            )
        }
    }
}

/**
 * One faint letter label followed by the formatted value in the candle's tint; the Spacer's 1 dp
 * padding on each side leaves a 2 dp gap between them.
 */
@Composable
private fun Ohlc(label: String, value: String, tint: Color) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = mt5.faint,
            fontSize = 13.sp,
            fontFamily = interFamily,
            style = KavixType.tabular
        )
        Spacer(Modifier.padding(horizontal = 1.dp))
        Text(
            value,
            color = tint,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFamily,
            style = KavixType.tabular,
        )
    }
}

/**
 * Stacks the header pieces above the body and picks the body by precedence: an unavailable message
 * comes first, then a loading text for fewer than two candles, otherwise the chart. When both the
 * stop and the target callbacks are null, chart taps are not turned into a price at all.
 */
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
    // Both states are keyed on symbol and timeframe, so switching either one clears the held
    // candle and closes the action bar.
    var tapped by remember(symbol, timeframe) { mutableStateOf<Double?>(null) }
    val latest = candles.lastOrNull()
    // The newest close is the magnitude sample; with no candles it is 0.0, which gives 5 places
    // unless the quote supplies a precision.
    val decimals = decimalsFor(quote, latest?.close ?: 0.0)
    // A tap produces a price only when at least one of the two actions exists.
    val selectablePrices = onUseAsStop != null || onUseAsTarget != null
    Column(modifier = modifier.fillMaxSize().background(colors.ink)) {
        Mt5SymbolStrip(quote)
        Mt5TimeframeBar(timeframe, onSelectTimeframe)
        // A held candle takes precedence over the newest one.
        Mt5OhlcHeader(
            candle = held ?: candles.lastOrNull(),
            decimals = decimals,
            live = held == null,
            timeframe = timeframe,
        )
        // A 1 dp rule separating the header rows from the body.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.rule))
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
            // Fewer than two candles, including an empty list, shows the loading text instead of
            // the chart.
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
                // The bid string parsed as a number is the live price; a bid that does not parse
                // gives null, so no live price line is drawn and the last candle is left as
                // loaded.
                Mt5Chart(
                    candles = candles,
                    timeframe = timeframe,
                    decimals = decimals,
                    livePrice = quote?.bid?.toDoubleOrNull(),
                    positions = positions,
                    onCrosshairCandle = { held = it },
                    symbol = symbol,
                    plan = plan,
                    onPriceTapped = if (selectablePrices) { p -> tapped = p } else null,
                    modifier = Modifier.fillMaxSize(),
                )
                // Copied into a local so the closures below capture a non-null Double even if
                // tapped changes later.
                val touched = tapped
                if (touched != null) {
                    // Each action hands the caller the price formatted to decimals, then clears
                    // tapped so the bar closes; an absent callback yields a null action, and its
                    // button is not shown.
                    val stopAction = onUseAsStop?.let { use ->
                        { use(price(touched, decimals)); tapped = null }
                    }
                    val targetAction = onUseAsTarget?.let { use ->
                        { use(price(touched, decimals)); tapped = null }
                    }
                    // Aligned to the bottom of the chart Box, so it overlays the lower part of the
                    // plot instead of pushing the chart up.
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

// Tapped-price bar: the formatted price, a close control, and the optional stop and target actions.
@Composable
private fun TappedPriceBar(
    tappedPrice: Double,
    decimals: Int,
    onUseAsStop: (() -> Unit)?,
    onUseAsTarget: (() -> Unit)?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = mt5
    Column(
        modifier
            .fillMaxWidth()
            .background(c.header)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The price takes all leftover width through weight, which keeps CLOSE at the right end of
        // the row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = price(tappedPrice, decimals),
                color = c.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFamily,
                style = KavixType.tabular,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "CLOSE",
                color = c.dim,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable { onDismiss() }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Buttons that are present share the row equally through weight; with only one action,
            // that button fills the whole width.
            if (onUseAsStop != null) {
                Box(
                    Modifier
                        .weight(1f)
                        .background(c.bear.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        .clickable { onUseAsStop() }
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "USE AS STOP",
                        color = c.bear,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            if (onUseAsTarget != null) {
                Box(
                    Modifier
                        .weight(1f)
                        .background(c.bull.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        .clickable { onUseAsTarget() }
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "USE AS TARGET",
                        color = c.bull,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Holds the chart's interaction state and the animated live price, derives the visible candle
 * slice, and hands everything to drawChart each frame. chartGestures gets readers for the
 * viewport, bar count, slot width and plot width and writes back through onViewport. A press sets
 * the crosshair point, a double tap resets the viewport, and a single tap inside the plot becomes
 * a price through drawnScale. The hovered candle is reported to onCrosshairCandle whenever it
 * changes.
 */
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
    // The fixed dp reserves are converted to pixels here; drawChart and the tap bounds check both
    // use these same values.
    val axisWidthPx = with(density) { AXIS_WIDTH_DP.dp.toPx() }
    val timeAxisPx = with(density) { TIME_AXIS_HEIGHT_DP.dp.toPx() }

    // Viewport: how many bars are shown and where. Reset whenever the symbol or
    // timeframe changes.
    var viewport by remember(symbol, timeframe) { mutableStateOf(ChartViewport(DEFAULT_VISIBLE)) }
    // Kept as a MutableState object, not only a delegated var, so that drawChart can read the
    // current point through crosshairRef.
    val crosshairState = remember(symbol, timeframe) { mutableStateOf<Offset?>(null) }
    var crosshair by crosshairState
    // Set by onSizeChanged and zero until the first layout, which makes plotW negative and barW
    // zero, so nothing resolves as hovered before then.
    var plotSize by remember { mutableStateOf(IntSize.Zero) }
    // The price↔pixel mapping the draw pass used this frame; taps read prices
    // back from it.
    val drawnScale = remember { DrawnScale() }

    // Live price: ease the last candle toward the latest tick over 900 ms instead of
    // jumping from quote to quote.
    val priceAnchor = candles.lastOrNull()?.open ?: livePrice ?: 0.0
    // The animation target is an offset from the anchor, not an absolute price: anchor 1.0800 and
    // bid 1.0812 give a target of 0.0012. With no live price the target is 0.
    val livePriceTarget = (livePrice ?: priceAnchor) - priceAnchor
    // A new anchor (new bar or symbol) starts a fresh animation at the current delta, so a delta
    // measured from the old open is never added to the new one.
    val liveDelta = remember(priceAnchor) { Animatable(livePriceTarget.toFloat()) }
    // Restarts whenever the target changes, and each new quote begins a 900 ms linear run from the
    // current value, so rapid ticks redirect the motion mid-flight.
    LaunchedEffect(liveDelta, livePriceTarget) {
        liveDelta.animateTo(livePriceTarget.toFloat(), tween(900, easing = LinearEasing))
    }
    val animatedLivePriceDelta = liveDelta.value
    // Rebuilds an absolute price, for example 1.0800 + 0.0006 halfway through the run above; it is
    // null when there is no live price.
    val smoothPrice = if (livePrice != null) priceAnchor + animatedLivePriceDelta else null

    // Replaces only the last candle, so its close follows the animated price and its high or low
    // widens when the price passes them. This is recomputed on each animation frame as smoothPrice
    // changes.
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
    // drawChart reads both lists at startIndex plus the visible index, so entry i must belong to
    // candle i; with terminalStyle off they are empty and nothing is drawn from them.
    val ema50 = remember(displayedCandles, terminalStyle) { if (terminalStyle) TerminalOverlays.ema(displayedCandles, 50) else emptyList() }

    // The range is taken over candles.size, which equals displayedCandles.size because only the
    // last candle is replaced.
    val range = viewport.range(candles.size)
    // Empty-safe slice: an empty range yields no bars, and the end is clamped to
    // the list size.
    val visibleStart = range.first.coerceAtLeast(0)
    val visibleCount = if (range.isEmpty()) 0 else range.count()
    // With 200 candles and a range of 152..199, the start is 152 and the count is 48, giving
    // subList(152, 200).
    val visible = remember(displayedCandles, visibleStart, visibleCount) {
        if (visibleCount == 0) emptyList()
        else displayedCandles.subList(visibleStart, (visibleStart + visibleCount).coerceAtMost(displayedCandles.size))
    }

    // Crosshair resolves to a candle by which "slot" the finger is over.
    val plotW = plotSize.width - axisWidthPx
    // Width of one bar slot; a 1080 px canvas with a 174 px axis and 48 visible bars gives (1080 −
    // 174) / 48 ≈ 18.9 px.
    val barW = if (plotW > 0f && visible.isNotEmpty()) plotW / visible.size else 0f
    // The slot index is the finger's x divided by the slot width, clamped to the slice, so a press
    // over the price axis resolves to the last visible bar; with an 18.9 px slot, x = 100 falls in
    // slot 5.
    val hovered = crosshair?.let { p ->
        if (barW > 0f) visible.getOrNull((p.x / barW).toInt().coerceIn(0, visible.lastIndex)) else null
    }
    // Fires only when the resolved candle changes, including back to null on release, which
    // returns the header to the latest bar.
    LaunchedEffect(hovered) { onCrosshairCandle(hovered) }

    // fontFeatureSettings "tnum" requests tabular figures, so digits in the axis labels have equal
    // widths.
    val axisLabelStyle = TextStyle(color = c.faint, fontSize = 12.sp, fontFamily = interFamily, fontFeatureSettings = "tnum")
    // Dashes of 6 px on and 6 px off. This pattern is shared by terminal-style grid lines, level
    // lines, the non-terminal live line and the crosshair.
    val liveLineDash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
    // A tap inside the plot reads the price under it back. Only acts when the
    // caller passed onPriceTapped.
    Box(modifier.background(c.ink)) {
        Canvas(
            Modifier
                .fillMaxSize()
                .onSizeChanged { plotSize = it }
                .semantics {
                    // The spoken description gives the full loaded candle count, not the visible
                    // count.
                    contentDescription =
                        "Candlestick chart, ${candles.size} candles on $timeframe. Pinch to zoom, drag to pan, press and hold for the crosshair, double tap to reset."
                }
                .chartGestures(
                    viewport = { viewport },
                    total = { candles.size },
                    stepPx = { barW },
                    plotWidthPx = { plotW },
                    onViewport = { viewport = it },
                )
                .pointerInput(symbol, timeframe, onPriceTapped) {
                    // The gesture block restarts when symbol, timeframe or onPriceTapped changes,
                    // so onTap never keeps an old callback; press and double tap go through state
                    // delegates and always see current values.
                    detectTapGestures(
                        onPress = { p ->
                            // The crosshair follows the press and clears on release.
                            crosshair = p
                            tryAwaitRelease()
                            crosshair = null
                        },
                        onDoubleTap = { viewport = viewport.reset(DEFAULT_VISIBLE) },
                        onTap = { offset ->
                            if (onPriceTapped != null && offset.x <= size.width - axisWidthPx && offset.y <= size.height - timeAxisPx) {
                                // The bounds check uses the pointer area's size with the same
                                // reserves as drawing. priceAt reads the scale recorded by the
                                // latest draw; when it returns null, nothing is reported.
                                drawnScale.priceAt(offset.y)?.let(onPriceTapped)
                            }
                        },
                    )
                },
        ) {
            // Draws candles, overlays, axes and the crosshair.
            drawChart(c, textMeasurer, plan, positions, drawnScale, decimals, axisWidthPx, timeAxisPx, terminalStyle, liveLineDash, timeframe, venueTime, visible, ema20, ema50, visibleStart, smoothPrice, askPrice, livePrice, hovered, axisLabelStyle, crosshairState)
        }
    }
}

// Paints the chart canvas: the grid, candles, volume bars, EMA lines, plan and
// position levels, the live price tag and the crosshair.
private fun DrawScope.drawChart(
    colors: Mt5Colors,
    measurer: TextMeasurer,
    plan: ChartPlan?,
    positions: List<OpenPosition>,
    scale: DrawnScale,
    decimals: Int,
    priceAxisWidthPx: Float,
    timeAxisHeightPx: Float,
    terminalStyle: Boolean,
    dashPath: PathEffect,
    timeframe: String,
    venueTime: Boolean,
    visible: List<Candle>,
    ema20: List<Double?>,
    ema50: List<Double?>,
    startIndex: Int,
    smoothPrice: Double?,
    askPrice: Double?,
    livePrice: Double?,
    held: Candle?,
    axisLabel: TextStyle,
    crosshairRef: MutableState<Offset?>,
) {
    val bullColor = colors.bull
    val bearColor = colors.bear
    val livePriceColor = colors.accent
    val livePriceFill = colors.accentFill
    val livePriceOn = colors.onAccentFill
    val labelColor = colors.dim
    val surfaceAlt = colors.surfaceAlt
    val text = colors.text
    val grid = colors.chartGrid
    val crosshair = colors.crosshair

    // The plot excludes the right price axis and the bottom time axis. A canvas too small for
    // either, or an empty slice, returns before drawing, and the recorded scale is left as it was.
    val priceRight = size.width - priceAxisWidthPx
    val plotHeight = size.height - timeAxisHeightPx
    if (priceRight <= 0f || plotHeight <= 0f || visible.isEmpty()) return

    // The range starts from the visible candles only, not the whole loaded history, so panning
    // rescales the chart vertically.
    var high = visible.first().high
    for (candle in visible) high = max(high, candle.high)
    var low = visible.first().low
    for (candle in visible) low = min(low, candle.low)
    // Position entries, stops and targets, plan levels, the animated price, and in terminal style
    // the ask are folded into the range, so their lines fall inside the plot; strings that do not
    // parse are skipped.
    for (position in positions) {
        val levels =
            listOfNotNull(
                position.averageEntryPrice.toDoubleOrNull(),
                position.stopLoss?.toDoubleOrNull(),
                position.takeProfit?.toDoubleOrNull(),
            )
        for (level in levels) {
            high = max(high, level)
            low = min(low, level)
        }
    }
    plan?.levels?.forEach { level ->
        high = max(high, level)
        low = min(low, level)
    }
    smoothPrice?.let {
        high = max(high, it)
        low = min(low, it)
    }
    if (terminalStyle && askPrice != null) {
        high = max(high, askPrice)
        low = min(low, askPrice)
    }
    // The pad is 8% of the span on each side; for high 1.0900 and low 1.0800 it is 0.0008, giving
    // a range of 1.0792 to 1.0908.
    val spanOfPrices = high - low
    val padding = spanOfPrices * 0.08
    // A flat range has zero span, so the pad falls back to 0.1% of the price plus 1e-5; at 2000.0
    // that is 2.00001 on each side.
    val pad = if (padding > 0) padding else abs(high) * 0.001 + 1e-5
    val topOfRange = high + pad
    val lowOfRange = low - pad
    val paddedSpan = topOfRange - lowOfRange
    // Keeps priceY's divisor positive, so the mapping never divides by zero.
    val priceSpan = if (paddedSpan > 0) paddedSpan else 1.0
    // Recorded before anything is drawn, so a tap after this frame maps y back with exactly the
    // top, span and height used here.
    scale.record(topOfRange, priceSpan, plotHeight)

    // Six bands give seven horizontal lines, from y = 0 at the top of the range down to the plot
    // bottom, each labelled with its price.
    val gridFractions = 6
    for (fraction in 0..gridFractions) {
        val y = plotHeight * fraction / gridFractions
        drawLine(
            color = grid,
            start = Offset(0f, y),
            end = Offset(priceRight, y),
            strokeWidth = 1f,
            pathEffect = if (terminalStyle) dashPath else null,
        )
        // The value at fraction f is top − span·f/6; with the range above, the middle line (f = 3)
        // reads 1.0850.
        val value = topOfRange - priceSpan * fraction / gridFractions
        drawText(
            textMeasurer = measurer,
            text = price(value, decimals),
            topLeft = Offset(priceRight + 5.dp.toPx(), y - 5.dp.toPx()),
            style = axisLabel,
        )
    }

    // Each bar gets an equal slot with its centre in the middle. The body is 62% of the slot but
    // never thinner than 1.5 dp.
    val step = priceRight / visible.size
    val body = max(0.62f * step, 1.5.dp.toPx())
    // Gives about five time labels across the slice: 48 bars label every 9th bar (indices 0, 9, 18
    // and so on), and fewer than 10 bars label every bar.
    val labelEvery = max(visible.size / 5, 1)
    for ((index, candle) in visible.withIndex()) {
        if (index % labelEvery != 0) continue
        val x = (index + 0.5f) * step
        drawLine(
            color = grid,
            start = Offset(x, 0f),
            end = Offset(x, plotHeight),
            strokeWidth = 1f,
            pathEffect = if (terminalStyle) dashPath else null,
        )
        // Shifted 14 dp left of the grid line, so the label sits roughly centred under it.
        drawText(
            textMeasurer = measurer,
            text = stamp(candle.openTime, timeframe, venueTime),
            topLeft = Offset(x - 14.dp.toPx(), plotHeight + 2.dp.toPx()),
            style = axisLabel,
        )
    }

    if (terminalStyle) {
        // Volume bars scale against the largest volume in the slice, with missing volumes counted
        // as 0; when every volume is 0 or missing, no volume is drawn.
        val largestVolume = visible.maxOfOrNull { it.volume ?: 0.0 } ?: 0.0
        if (largestVolume > 0) {
            // Volume fills at most the bottom 15% of the plot and is drawn before the candles, so
            // candles paint over it; each bar that has a volume is at least 0.5 px tall.
            val volumeBand = 0.15f * plotHeight
            for ((index, candle) in visible.withIndex()) {
                val volume = candle.volume ?: continue
                val barHeight = max((volumeBand * (volume / largestVolume)).toFloat(), 0.5f)
                val x = (index + 0.5f) * step
                drawRect(
                    color = (if (candle.close >= candle.open) bullColor else bearColor).copy(alpha = 0.25f),
                    topLeft = Offset(x - body / 2, plotHeight - barHeight),
                    size = Size(body, barHeight),
                )
            }
        }
    }

    for ((index, candle) in visible.withIndex()) {
        val x = step * (index + 0.5f)
        val color = if (candle.close >= candle.open) bullColor else bearColor
        // The wick runs from high to low at the slot centre; its width is 14% of the body, with a
        // 1 px minimum.
        drawLine(
            color = color,
            start = Offset(x, priceY(topOfRange, priceSpan, plotHeight, candle.high)),
            end = Offset(x, priceY(topOfRange, priceSpan, plotHeight, candle.low)),
            strokeWidth = max(1f, 0.14f * body),
            cap = StrokeCap.Butt,
        )
        val openY = priceY(topOfRange, priceSpan, plotHeight, candle.open)
        val closeY = priceY(topOfRange, priceSpan, plotHeight, candle.close)
        val bodyTop = min(openY, closeY)
        // A candle whose open equals its close still gets a 1 px body, so it stays visible.
        val bodyHeight = max(abs(openY - closeY), 1f)
        drawRect(color = color, topLeft = Offset(x - body / 2, bodyTop), size = Size(body, bodyHeight))
    }

    if (terminalStyle) {
        // Each series is drawn as one path. A null value breaks the line, and the next non-null
        // point starts a new segment with moveTo.
        for ((series, colour) in listOf(ema20 to TerminalOverlays.EMA20, ema50 to TerminalOverlays.EMA50)) {
            val path = Path()
            var started = false
            for (index in visible.indices) {
                // Reads the full-history series at startIndex + index; positions beyond the end of
                // the list read as null.
                val averageValue = series.getOrNull(startIndex + index)
                if (averageValue == null) {
                    started = false
                    continue
                }
                val x = (index + 0.5f) * step
                if (!started) {
                    path.moveTo(x, priceY(topOfRange, priceSpan, plotHeight, averageValue))
                    started = true
                } else {
                    path.lineTo(x, priceY(topOfRange, priceSpan, plotHeight, averageValue))
                }
            }
            drawPath(path, color = colour, style = Stroke(width = 1.2.dp.toPx()))
        }
    }

    // The plan is drawn after the candles and before positions, so position lines overlay plan
    // lines at equal prices.
    plan?.let { setup ->
        val tint = if (setup.isBuy) bullColor else bearColor
        val entryLow = setup.entryLow
        val entryHigh = setup.entryHigh
        // The band fills between the two entry prices in either order, at least 1 px tall, at 12%
        // alpha in the colour of the plan's direction.
        if (entryLow != null && entryHigh != null) {
            val bandTop = priceY(topOfRange, priceSpan, plotHeight, max(entryLow, entryHigh))
            val bandBottom = priceY(topOfRange, priceSpan, plotHeight, min(entryLow, entryHigh))
            drawRect(
                color = tint.copy(alpha = 0.12f),
                topLeft = Offset(0f, bandTop),
                size = Size(priceRight, max(bandBottom - bandTop, 1f)),
            )
        }
        // Each entry bound that is present gets its own labelled line, even when only one bound
        // exists and no band is drawn.
        for (level in listOfNotNull(entryLow, entryHigh)) {
            drawLevel(
                level,
                if (setup.isBuy) "PLAN BUY" else "PLAN SELL",
                tint,
                priceRight,
                plotHeight,
                { priceY(topOfRange, priceSpan, plotHeight, it) },
                measurer,
                decimals,
                dashPath,
            )
        }
        setup.stopLoss?.let {
            drawLevel(
                it,
                "PLAN SL",
                bearColor,
                priceRight,
                plotHeight,
                { value -> priceY(topOfRange, priceSpan, plotHeight, value) },
                measurer,
                decimals,
                dashPath,
            )
        }
        setup.takeProfit1?.let {
            drawLevel(
                it,
                "PLAN TP1",
                bullColor,
                priceRight,
                plotHeight,
                { value -> priceY(topOfRange, priceSpan, plotHeight, value) },
                measurer,
                decimals,
                dashPath,
            )
        }
        setup.takeProfit2?.let {
            drawLevel(
                it,
                "PLAN TP2",
                bullColor,
                priceRight,
                plotHeight,
                { value -> priceY(topOfRange, priceSpan, plotHeight, value) },
                measurer,
                decimals,
                dashPath,
            )
        }
    }
    // For each position, the entry is drawn in the dim label colour, the stop in bear and the
    // target in bull, each only when its string parses as a number.
    for (position in positions) {
        position.averageEntryPrice.toDoubleOrNull()?.let {
            drawLevel(
                it,
                "ENTRY",
                labelColor,
                priceRight,
                plotHeight,
                { value -> priceY(topOfRange, priceSpan, plotHeight, value) },
                measurer,
                decimals,
                dashPath,
            )
        }
        position.stopLoss?.toDoubleOrNull()?.let {
            drawLevel(
                it,
                "SL",
                bearColor,
                priceRight,
                plotHeight,
                { value -> priceY(topOfRange, priceSpan, plotHeight, value) },
                measurer,
                decimals,
                dashPath,
            )
        }
        position.takeProfit?.toDoubleOrNull()?.let {
            drawLevel(
                it,
                "TP",
                bullColor,
                priceRight,
                plotHeight,
                { value -> priceY(topOfRange, priceSpan, plotHeight, value) },
                measurer,
                decimals,
                dashPath,
            )
        }
    }

    // Terminal style shows solid bid and ask lines with filled tags; otherwise a single dashed
    // accent line marks the animated price.
    if (terminalStyle && smoothPrice != null) {
        val priceTag =
            TextStyle(
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFamily,
                fontFeatureSettings = "tnum",
            )
        // Distance from the live bid to the ask; dropped when negative.
        val spread = askPrice?.let { (it - (livePrice ?: it)).takeIf { s -> s >= 0 } }
        // Tag positions are clamped into the plot, so a price outside the range pins its tag to
        // the top or bottom edge.
        val bid = priceY(topOfRange, priceSpan, plotHeight, smoothPrice).coerceIn(0f, plotHeight)
        // The ask is placed at the animated bid plus the spread, so it moves with the bid
        // animation; an animated bid of 1.08450 with a spread of 0.00012 puts the ask line at
        // 1.08462.
        val ask = spread?.let { priceY(topOfRange, priceSpan, plotHeight, smoothPrice + it).coerceIn(0f, plotHeight) }
        val tagHeight = 16.dp.toPx()
        if (ask != null) {
            drawLine(bearColor, Offset(0f, ask), Offset(priceRight, ask), 1.dp.toPx())
            // When the two tags would overlap (less than a tag height apart), the ask tag is
            // lifted to a full tag height above the bid line instead of sitting on the ask line.
            val y = if (bid - ask < tagHeight) bid - tagHeight else ask
            drawRect(bearColor, Offset(priceRight, y - tagHeight / 2), Size(priceAxisWidthPx, tagHeight))
            drawText(
                measurer,
                price(smoothPrice + spread!!, decimals),
                Offset(priceRight + 4.dp.toPx(), y - 6.dp.toPx()),
                priceTag,
            )
        }
        // The bid is drawn after the ask, so its line and tag paint over any overlap.
        drawLine(bullColor, Offset(0f, bid), Offset(priceRight, bid), 1.dp.toPx())
        drawRect(bullColor, Offset(priceRight, bid - tagHeight / 2), Size(priceAxisWidthPx, tagHeight))
        drawText(
            measurer,
            price(smoothPrice, decimals),
            Offset(priceRight + 4.dp.toPx(), bid - 6.dp.toPx()),
            priceTag,
        )
    } else if (smoothPrice != null) {
        // The tag is 16 dp tall and centred on the line, the same size as the terminal tags.
        val y = priceY(topOfRange, priceSpan, plotHeight, smoothPrice).coerceIn(0f, plotHeight)
        drawLine(livePriceColor, Offset(0f, y), Offset(priceRight, y), 1.dp.toPx(), pathEffect = dashPath)
        drawRect(livePriceFill, Offset(priceRight, y - 8.dp.toPx()), Size(priceAxisWidthPx, 16.dp.toPx()))
        drawText(
            measurer,
            price(smoothPrice, decimals),
            Offset(priceRight + 4.dp.toPx(), y - 6.dp.toPx()),
            TextStyle(
                color = livePriceOn,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFamily,
                fontFeatureSettings = "tnum",
            ),
        )
    }

    // The point is read straight from the shared state and drawn only while a hovered candle
    // exists, so no crosshair shows before the first layout.
    val point = crosshairRef.value
    if (point != null && held != null) {
        val x = point.x.coerceIn(0f, priceRight)
        val y = point.y.coerceIn(0f, plotHeight)
        drawLine(crosshair, Offset(x, 0f), Offset(x, plotHeight), 1f, pathEffect = dashPath)
        drawLine(crosshair, Offset(0f, y), Offset(priceRight, y), 1f, pathEffect = dashPath)
        drawRect(surfaceAlt, Offset(priceRight, y - 8.dp.toPx()), Size(priceAxisWidthPx, 16.dp.toPx()))
        // The price label inverts priceY; with the range above, a y at half the plot height reads
        // 1.0850.
        drawText(
            measurer,
            price(topOfRange - y / plotHeight * priceSpan, decimals),
            Offset(priceRight + 4.dp.toPx(), y - 6.dp.toPx()),
            TextStyle(
                color = text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFamily,
                fontFeatureSettings = "tnum",
            ),
        )
        // The time box follows the finger's x, not the centre of the hovered bar, but it shows
        // that bar's open time.
        drawRect(surfaceAlt, Offset(x - 26.dp.toPx(), plotHeight), Size(52.dp.toPx(), timeAxisHeightPx))
        drawText(
            textMeasurer = measurer,
            text = stamp(held.openTime, timeframe, venueTime),
            topLeft = Offset(x - 22.dp.toPx(), plotHeight + 2.dp.toPx()),
            style =
                TextStyle(
                    color = text,
                    fontSize = 12.sp,
                    fontFamily = interFamily,
                    fontFeatureSettings = "tnum",
                ),
        )
    }
}

// Draws a horizontal price level across the chart with its label and price; skipped when the level is off-screen.
private fun DrawScope.drawLevel(
    value: Double,
    label: String,
    color: Color,
    w: Float,
    h: Float,
    yFor: (Double) -> Float,
    measurer: TextMeasurer,
    decimals: Int,
    dash: PathEffect?,
) {
    // y is measured from the plot top, so only 0 to h lies inside the plot; w is the plot's right
    // edge, which keeps the line off the price axis.
    val y = yFor(value)
    if (y < 0f || y > h) return
    drawLine(color, Offset(0f, y), Offset(w, y), strokeWidth = 1.dp.toPx(), pathEffect = dash)
    // Label and price sit at the left edge, 11 dp above the line, for example "SL 1.08200".
    drawText(
        measurer, "$label ${price(value, decimals)}",
        Offset(6.dp.toPx(), y - 11.dp.toPx()),
        TextStyle(color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, fontFeatureSettings = "tnum"),
    )
}

/** Screen y of [value] on a panel whose top edge is [top] and which spans [span] over [height] px. */
private fun priceY(top: Double, span: Double, height: Float, value: Double): Float =
    ((top - value) / span * height).toFloat()
