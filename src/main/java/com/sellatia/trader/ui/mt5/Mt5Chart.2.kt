package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.Candle
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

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
        // With no candle, dashed placeholders keep the row's height.
        if (candle == null) {
            Text(
                "O — H — L — C —",
                color = c.dim,
                fontSize = 12.5.sp,
                fontFamily = interFamily,
                style = KavixType.tabular,
            )
        } else {
            // A flat candle, where close equals open, takes the bull colour, and all four prices
            // share that one tint.
            val tint = if (candle.close >= candle.open) c.bull else c.bear
            Ohlc("O", price(candle.open, decimals), tint)
            Ohlc("H", price(candle.high, decimals), tint)
            Ohlc("L", price(candle.low, decimals), tint)
            Ohlc("C", price(candle.close, decimals), tint)
            // The weighted spacer takes up the leftover width, so the time label always sits at
            // the right edge.
            Spacer(Modifier.weight(1f))
            // While live, "latest" replaces the open-time stamp.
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
 * The label is drawn faint and the value in the candle's tint.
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
        // Horizontal padding of 1.dp on both sides leaves a 2.dp gap between label and value.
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
