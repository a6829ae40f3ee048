package com.sellatia.trader.ui.mt5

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
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily
import java.math.BigDecimal
import java.math.RoundingMode

@Composable
private fun Line(label: String, value: String, tint: Color = mt5.text) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = mt5.dim, fontSize = 13.sp)
        // Takes the leftover width, pushing the value to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = tint,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFamily,
            style = KavixType.tabular,
        )
    }
}

/** Steps a volume string by 0.01 per unit of [direction], never going below 0.01; unparsable input starts from 0.10. */
fun shiftVolume(current: String, direction: Int): String {
    val value = current.toBigDecimalOrNull() ?: BigDecimal("0.10")
    val stepped = value + BigDecimal("0.01") * BigDecimal(direction)
    // Large negative steps clamp rather than go to zero or negative: "0.02" with direction -5
    // gives "0.01".
    val floored = if (stepped < BigDecimal("0.01")) BigDecimal("0.01") else stepped
    // Rounding happens after stepping, so extra input digits carry through the step: "0.125"
    // stepped up once is 0.135, shown as "0.14".
    return floored.setScale(2, RoundingMode.HALF_UP).toPlainString()
}
