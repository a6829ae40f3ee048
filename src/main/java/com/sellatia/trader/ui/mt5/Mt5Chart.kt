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

private const val AXIS_WIDTH_DP = 58

private const val TIME_AXIS_HEIGHT_DP = 16

private val DEFAULT_VISIBLE = 48

private val INTRADAY_TIME = DateTimeFormatter.ofPattern("dd HH:mm", Locale.US)

private val DAILY_TIME = DateTimeFormatter.ofPattern("dd MMM", Locale.US)

/** Axis label for a bar time; daily and weekly bars show only the date. */
private fun stamp(millis: Long, apiTimeframe: String, venueTime: Boolean = false): String {
    // Venue time is read as UTC; otherwise the device's zone is used.
    val zoned: ZonedDateTime = Instant.ofEpochMilli(millis)
        .atZone(if (venueTime) ZoneId.of("UTC") else ZoneId.systemDefault())
    // Only "1D" and "1W" get the day-month format; every other code, including an unknown one,
    // gets the intraday format.
    return zoned.format(
        if (apiTimeframe != "1D" && apiTimeframe != "1W") INTRADAY_TIME else DAILY_TIME
    )
}

/** Price precision from the live quote, else a magnitude guess. */
private fun decimalsFor(quote: MobileMarketRow?, sample: Double): Int {
    // Precision is the count of digits after the dot in the bid string, e.g. "1.08345" gives 5; a
    // bid with no dot, or no quote, gives 0.
    val fromQuote = quote?.bid?.substringAfter('.', "")?.length ?: 0
    return when {
        // Counts outside 1..8 fall back to magnitude: 2350.5 gives 2 decimals, 0.6523 gives 5.
        fromQuote in 1..8 -> fromQuote
        abs(sample) >= 100.0 -> 2
        else -> 5
    }
}

/**
 * Locale.US keeps the dot as the decimal separator whatever the device locale is.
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
            // Selection matches the API code, not the label, so an unlisted code highlights no
            // tab.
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
