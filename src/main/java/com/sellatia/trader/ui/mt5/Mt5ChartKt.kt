package com.sellatia.trader.ui.mt5

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.Candle
import com.sellatia.trader.core.ChartPlan
import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.ui.interFamily
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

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

    val priceRight = size.width - priceAxisWidthPx
    val top = size.height - timeAxisHeightPx
    // Stop before any drawing when the plot area has no width or height, or there are no candles,
    // since the range scan below starts from the first candle.
    if (priceRight <= 0f || top <= 0f || visible.isEmpty()) return

    var high = visible.first().high
    for (candle in visible) high = max(high, candle.high)
    var low = visible.first().low
    for (candle in visible) low = min(low, candle.low)
    // Position, plan, live and ask prices widen the range so their lines stay on screen; strings
    // that fail to parse are ignored.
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
    val spanOfPrices = high - low
    val padding = spanOfPrices * 0.08
    // Pad 8% of the span on each side; a flat range gets a small fallback so the scale never
    // collapses, e.g. high = low = 100 gives pad 0.10001.
    val pad = if (padding > 0) padding else abs(high) * 0.001 + 1e-5
    val topOfRange = high + pad
    val lowOfRange = low - pad
    val vertical = topOfRange - lowOfRange
    // Falls back to 1.0 whenever the padded range is not positive, so the divisions by this value
    // stay finite.
    val valueToScreenScale = if (vertical > 0) vertical else 1.0
    // scale receives the same range and height that priceY is given throughout this frame.
    scale.record(topOfRange, valueToScreenScale, top)

    val gridFractions = 6
    // Seven lines for fractions 0 to 6 inclusive, so both the upper and lower edges get a line and
    // a label.
    for (fraction in 0..gridFractions) {
        val y = top * fraction / gridFractions
        drawLine(
            color = grid,
            start = Offset(0f, y),
            end = Offset(priceRight, y),
            strokeWidth = 1f,
            pathEffect = if (terminalStyle) dashPath else null,
        )
        // e.g. topOfRange 106, range 6, fraction 3 gives a label of 103.
        val value = topOfRange - valueToScreenScale * fraction / gridFractions
        drawText(
            textMeasurer = measurer,
            text = price(value, decimals),
            topLeft = Offset(priceRight + 5.dp.toPx(), y - 5.dp.toPx()),
            style = axisLabel,
        )
    }

    val step = priceRight / visible.size
    // The body takes 62% of each candle slot but never less than 1.5 dp.
    val body = max(0.62f * step, 1.5.dp.toPx())
    // Aims for about five time labels; 53 candles label every 10th, and fewer than 10 candles
    // label every one.
    val labelEvery = max(visible.size / 5, 1)
    for ((index, candle) in visible.withIndex()) {
        if (index % labelEvery != 0) continue
        val x = (index + 0.5f) * step
        drawLine(
            color = grid,
            start = Offset(x, 0f),
            end = Offset(x, top),
            strokeWidth = 1f,
            pathEffect = if (terminalStyle) dashPath else null,
        )
        drawText(
            textMeasurer = measurer,
            text = stamp(candle.openTime, timeframe, venueTime),
            topLeft = Offset(x - 14.dp.toPx(), top + 2.dp.toPx()),
            style = axisLabel,
        )
    }

    if (terminalStyle) {
        // Missing volumes count as zero for the maximum; when every volume is zero or missing the
        // bars are skipped, avoiding a division by zero.
        val largestVolume = visible.maxOfOrNull { it.volume ?: 0.0 } ?: 0.0
        if (largestVolume > 0) {
            val volumeBand = 0.15f * top
            for ((index, candle) in visible.withIndex()) {
                val volume = candle.volume ?: continue
                // Bars fill at most 15% of the plot height, rising from its lower edge, with a 0.5
                // px floor so tiny volumes still show.
                val barHeight = max((volumeBand * (volume / largestVolume)).toFloat(), 0.5f)
                val x = (index + 0.5f) * step
                drawRect(
                    color = (if (candle.close >= candle.open) bullColor else bearColor).copy(alpha = 0.25f),
                    topLeft = Offset(x - body / 2, top - barHeight),
                    size = Size(body, barHeight),
                )
            }
        }
    }

    for ((index, candle) in visible.withIndex()) {
        val x = step * (index + 0.5f)
        val color = if (candle.close >= candle.open) bullColor else bearColor
        drawLine(
            color = color,
            start = Offset(x, priceY(topOfRange, valueToScreenScale, top, candle.high)),
            end = Offset(x, priceY(topOfRange, valueToScreenScale, top, candle.low)),
            strokeWidth = max(1f, 0.14f * body),
            cap = StrokeCap.Butt,
        )
        val openY = priceY(topOfRange, valueToScreenScale, top, candle.open)
        val closeY = priceY(topOfRange, valueToScreenScale, top, candle.close)
        val bodyTop = min(openY, closeY)
        // A 1 px floor keeps candles whose open equals their close visible.
        val bodyHeight = max(abs(openY - closeY), 1f)
        drawRect(color = color, topLeft = Offset(x - body / 2, bodyTop), size = Size(body, bodyHeight))
    }

    if (terminalStyle) {
        for ((series, colour) in listOf(ema20 to TerminalOverlays.EMA20, ema50 to TerminalOverlays.EMA50)) {
            val path = Path()
            var started = false
            for (index in visible.indices) {
                // EMA series are indexed over the full candle list, so startIndex shifts into
                // them; a null or out-of-range value breaks the line and the next value starts a
                // new segment.
                val averageValue = series.getOrNull(startIndex + index)
                if (averageValue == null) {
                    started = false
                    continue
                }
                val x = (index + 0.5f) * step
                if (!started) {
                    path.moveTo(x, priceY(topOfRange, valueToScreenScale, top, averageValue))
                    started = true
                } else {
                    path.lineTo(x, priceY(topOfRange, valueToScreenScale, top, averageValue))
                }
            }
            drawPath(path, color = colour, style = Stroke(width = 1.2.dp.toPx()))
        }
    }

    plan?.let { setup ->
        val tint = if (setup.isBuy) bullColor else bearColor
        val entryLow = setup.entryLow
        val entryHigh = setup.entryHigh
        if (entryLow != null && entryHigh != null) {
            // Taking max and min lets the band draw the same whichever entry bound is larger.
            val bandTop = priceY(topOfRange, valueToScreenScale, top, max(entryLow, entryHigh))
            val bandBottom = priceY(topOfRange, valueToScreenScale, top, min(entryLow, entryHigh))
            drawRect(
                color = tint.copy(alpha = 0.12f),
                topLeft = Offset(0f, bandTop),
                size = Size(priceRight, max(bandBottom - bandTop, 1f)),
            )
        }
        for (level in listOfNotNull(entryLow, entryHigh)) {
            drawLevel(
                level,
                if (setup.isBuy) "PLAN BUY" else "PLAN SELL",
                tint,
                priceRight,
                top,
                { priceY(topOfRange, valueToScreenScale, top, it) },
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
                top,
                { value -> priceY(topOfRange, valueToScreenScale, top, value) },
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
                top,
                { value -> priceY(topOfRange, valueToScreenScale, top, value) },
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
                top,
                { value -> priceY(topOfRange, valueToScreenScale, top, value) },
                measurer,
                decimals,
                dashPath,
            )
        }
    }
    for (position in positions) {
        position.averageEntryPrice.toDoubleOrNull()?.let {
            drawLevel(
                it,
                "ENTRY",
                labelColor,
                priceRight,
                top,
                { value -> priceY(topOfRange, valueToScreenScale, top, value) },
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
                top,
                { value -> priceY(topOfRange, valueToScreenScale, top, value) },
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
                top,
                { value -> priceY(topOfRange, valueToScreenScale, top, value) },
                measurer,
                decimals,
                dashPath,
            )
        }
    }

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
        // Both tags are clamped to the plot height so an off-range price still shows at its edge.
        val bid = priceY(topOfRange, valueToScreenScale, top, smoothPrice).coerceIn(0f, top)
        // The ask line is offset from the smoothed bid by the spread, so both lines move together.
        val ask = spread?.let { priceY(topOfRange, valueToScreenScale, top, smoothPrice + it).coerceIn(0f, top) }
        val tagHeight = 16.dp.toPx()
        if (ask != null) {
            drawLine(bearColor, Offset(0f, ask), Offset(priceRight, ask), 1.dp.toPx())
            // When the ask tag would overlap the bid tag (less than one tag height apart), it is
            // lifted to sit one tag height above the bid.
            val y = if (bid - ask < tagHeight) bid - tagHeight else ask
            drawRect(bearColor, Offset(priceRight, y - tagHeight / 2), Size(priceAxisWidthPx, tagHeight))
            drawText(
                measurer,
                price(smoothPrice + spread!!, decimals),
                Offset(priceRight + 4.dp.toPx(), y - 6.dp.toPx()),
                priceTag,
            )
        }
        // The bid is drawn after the ask so its tag lands on top where the two meet.
        drawLine(bullColor, Offset(0f, bid), Offset(priceRight, bid), 1.dp.toPx())
        drawRect(bullColor, Offset(priceRight, bid - tagHeight / 2), Size(priceAxisWidthPx, tagHeight))
        drawText(
            measurer,
            price(smoothPrice, decimals),
            Offset(priceRight + 4.dp.toPx(), bid - 6.dp.toPx()),
            priceTag,
        )
    } else if (smoothPrice != null) {
        val y = priceY(topOfRange, valueToScreenScale, top, smoothPrice).coerceIn(0f, top)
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

    val point = crosshairRef.value
    // The crosshair needs both a pointer position and a held candle; either one alone draws
    // nothing.
    if (point != null && held != null) {
        // Clamped so the crosshair never spills into the axis strips.
        val x = point.x.coerceIn(0f, priceRight)
        val y = point.y.coerceIn(0f, top)
        drawLine(crosshair, Offset(x, 0f), Offset(x, top), 1f, pathEffect = dashPath)
        drawLine(crosshair, Offset(0f, y), Offset(priceRight, y), 1f, pathEffect = dashPath)
        drawRect(surfaceAlt, Offset(priceRight, y - 8.dp.toPx()), Size(priceAxisWidthPx, 16.dp.toPx()))
        drawText(
            measurer,
            price(topOfRange - y / top * valueToScreenScale, decimals),
            Offset(priceRight + 4.dp.toPx(), y - 6.dp.toPx()),
            TextStyle(
                color = text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFamily,
                fontFeatureSettings = "tnum",
            ),
        )
        // A 52 dp box centred on the crosshair covers the regular time labels beneath it.
        drawRect(surfaceAlt, Offset(x - 26.dp.toPx(), top), Size(52.dp.toPx(), timeAxisHeightPx))
        drawText(
            textMeasurer = measurer,
            text = stamp(held.openTime, timeframe, venueTime),
            topLeft = Offset(x - 22.dp.toPx(), top + 2.dp.toPx()),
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
