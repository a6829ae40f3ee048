package com.sellatia.trader.ui.mt5

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.interFamily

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
    val y = yFor(value)
    // Levels exactly at the top or bottom edge (y == 0 or y == h) are still drawn; anything beyond
    // is skipped.
    if (y < 0f || y > h) return
    drawLine(color, Offset(0f, y), Offset(w, y), strokeWidth = 1.dp.toPx(), pathEffect = dash)
    // Text sits 11dp above the line and 6dp in from the left; "tnum" gives digits equal widths so
    // stacked prices line up.
    drawText(
        measurer, "$label ${price(value, decimals)}",
        Offset(6.dp.toPx(), y - 11.dp.toPx()),
        TextStyle(color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, fontFeatureSettings = "tnum"),
    )
}
