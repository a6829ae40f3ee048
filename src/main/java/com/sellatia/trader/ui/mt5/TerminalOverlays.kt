/*
 * Builds dashboard palettes from the mt5 palettes by overriding named colors, and computes
 * exponential moving averages of candle closes for chart lines. EMA20 and EMA50 are public line
 * colors, while UP and DOWN stay private.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.ui.graphics.Color
import com.sellatia.trader.core.Candle

/**
 * Dashboard adaptations of the mt5 palettes, built with [Mt5Colors.copy]
 * so the mt5 palettes themselves stay unchanged.
 */
object TerminalOverlays {
    private val UP = Color(0xFF26A69A)
    private val DOWN = Color(0xFFEF5350)
    val EMA20 = Color(0xFFF5B300)
    val EMA50 = Color(0xFF4EA8FF)

    /** Streaming-style EMA seeded with the first close; null until `period` candles are in. */
    fun ema(candles: List<Candle>, period: Int): List<Double?> {
        // A non-positive period yields one null per candle, so the output length still matches the
        // input.
        if (period <= 0) {
            return candles.map { null }
        }
        // This is the smoothing factor: period 20 gives 2/21 ≈ 0.095, so each new close carries
        // about 9.5% weight.
        val k = 2.0 / (period + 1)
        var prev = 0.0
        return candles.mapIndexed { index, candle ->
            val value = candle.close
            prev = if (index == 0) {
                value
            } else {
                value * k + (1 - k) * prev
            }
            // Earlier values are still computed but returned as null; with period 3, indexes 0 and
            // 1 are null and index 2 is the first EMA.
            if (index >= period - 1) {
                prev
            } else {
                null
            }
        }
    }

    /**
     * Fields not named here keep the dark palette's values. Setting bull and bear to the up and
     * down colors makes resultColor match the candle colors.
     */
    val Dark = Mt5DarkColors.copy(
        ink = Color(0xFF07090C),
        accent = Color(0xFFE8EDF5),
        accentFill = Color(0xFFC9D1DC),
        rule = Color(0xFFC9D1DC),
        up = UP,
        down = DOWN,
        bull = UP,
        bear = DOWN,
        chartGrid = Color(0x17FFFFFF),          // 9% white hairlines
        crosshair = Color(0xFF8A93A6),
    )

    val Light = Mt5LightColors.copy(
        ink = Color(0xFFF2F2F7),
        accent = Color(0xFF0B0B0F),
        accentFill = Color(0xFF1F2328),
        rule = Color(0xFF1F2328),
        up = UP,
        down = DOWN,
        bull = UP,
        bear = DOWN,
        chartGrid = Color(0xFFE3E6EA),
        crosshair = Color(0xFF5C6B7F),
    )
}
