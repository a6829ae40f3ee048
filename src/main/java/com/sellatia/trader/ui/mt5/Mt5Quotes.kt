/*
 * Renders a Market Watch list and a compact symbol header from MobileMarketRow data.
 * Mt5QuotesBoard draws one tappable row per symbol with a bid box and an ask box. Each price
 * string first goes through rememberTickTint, which picks a colour from its latest change, and
 * then through mt5Price, which splits it into sized spans. Selection is held by the caller: the
 * board reports taps through onSelect and highlights the row whose symbol equals selected.
 * Mt5SymbolStrip shows one row's raw bid and ask in fixed colours.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

/** Formats a quote MT5-style: the leading part is drawn at normal size, the two pip
 *  digits large and bold, and the last digit small and superscripted (1.08**42**³).
 *  Falls back to a single medium-weight figure when the text is shorter than four
 *  characters or has no digit. */
private fun mt5Price(raw: String, tint: Color): AnnotatedString = buildAnnotatedString {
    val t = raw.trim()
    if (t.length < 4 || t.none(Char::isDigit)) {
        withStyle(SpanStyle(color = tint, fontSize = 19.sp, fontWeight = FontWeight.Medium)) { append(t) }
        return@buildAnnotatedString
    }
    // For "1.08425" this gives big "1.08", pip "42" and frac "5". The three slices are taken from
    // the end, so together they always rebuild t.
    val frac = t.takeLast(1)            // last digit           (small, superscript)
    val pip = t.dropLast(1).takeLast(2) // pip digits           (large, bold)
    val big = t.dropLast(3)             // the leading prefix   (normal size)
    withStyle(SpanStyle(color = tint, fontSize = 15.sp, fontWeight = FontWeight.Normal)) { append(big) }
    withStyle(SpanStyle(color = tint, fontSize = 22.sp, fontWeight = FontWeight.Bold)) { append(pip) }
    withStyle(SpanStyle(color = tint, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        baselineShift = BaselineShift.Superscript)) { append(frac) }
}

/** Remembers an up/down tick tint for a quote that just moved, returning to the
 *  resting colour after a short delay. */
@Composable
private fun rememberTickTint(value: String, base: Color): Color {
    val up = mt5.up; val down = mt5.down
    // Both states survive recomposition. The base passed to tint is read only on first
    // composition, and later base changes are handled by the second effect below.
    val prev = remember { mutableStateOf(value) }
    val tint = remember { mutableStateOf(base) }
    LaunchedEffect(value) {
        // On first composition prev already equals value, so a quote appears in its resting colour
        // without a flash.
        if (value != prev.value) {
            // The comparison is numeric, so "1.10" changing to "1.1" gives base, and so does any
            // string that fails to parse.
            val a = prev.value.toDoubleOrNull(); val b = value.toDoubleOrNull()
            tint.value = when {
                a == null || b == null -> base
                b > a -> up
                b < a -> down
                else -> base
            }
            // prev is updated before the delay because a new value cancels this effect and starts
            // it again. The next comparison then runs against this value. For example, "1.0842"
            // followed by "1.0845" within 700 ms flashes up twice.
            prev.value = value
            kotlinx.coroutines.delay(700)
            tint.value = base
        }
    }
    // A new base is applied at once only when no up or down flash is showing.
    LaunchedEffect(base) { if (tint.value != up && tint.value != down) tint.value = base }
    // The 220 ms tween fades into the flash colour and back out instead of switching abruptly.
    return animateColorAsState(tint.value, tween(220), label = "tick").value
}

/**
 * MetaTrader5 "Quotes" / Market Watch board — BID (bear/red) and ASK (bull/green)
 * for every symbol. Tapping a row selects its symbol.
 */
@Composable
fun Mt5QuotesBoard(
    rows: List<MobileMarketRow>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = mt5
    Column(modifier = modifier.fillMaxSize().background(c.ink)) {
        // Column header.
        Row(
            modifier = Modifier.fillMaxWidth().background(c.header).padding(horizontal = 14.dp, vertical = 9.dp),
        ) {
            // BID and ASK are fixed at 104 dp to line up with the price boxes in each row.
            Text("SYMBOL", modifier = Modifier.weight(1f), color = c.dim, fontSize = 13.sp, letterSpacing = 1.2.sp)
            Text("BID", modifier = Modifier.width(104.dp), color = c.dim, fontSize = 13.sp, letterSpacing = 1.2.sp)
            Text("ASK", modifier = Modifier.width(104.dp), color = c.dim, fontSize = 13.sp, letterSpacing = 1.2.sp)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))

        LazyColumn(contentPadding = PaddingValues(bottom = 10.dp)) {
            // Keying by symbol keeps each row's remembered tick state attached to its symbol when
            // the list reorders. Compose rejects duplicate keys, so symbols in rows must be
            // unique.
            items(rows, key = { it.symbol }) { r ->
                val active = r.symbol == selected
                // The whole row, price boxes included, is a single click target that reports
                // r.symbol.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (active) c.bull.copy(alpha = 0.06f) else Color.Transparent)
                        .clickable { onSelect(r.symbol) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Symbol + spread caption.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            r.symbol,
                            color = if (active) c.bull else c.text,
                            fontSize = 18.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = interFamily,
                            style = KavixType.tabular,
                        )
                        Text(
                            "spread ${r.spread}",
                            color = c.dim,
                            fontSize = 12.sp,
                            fontFamily = interFamily,
                            style = KavixType.tabular,
                        )
                    }
                    // BID button — red, hollow outline.
                    Box(
                        modifier = Modifier.width(104.dp).border(1.dp, c.bear, RoundedCornerShape(5.dp))
                            .padding(vertical = 9.dp, horizontal = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The bid text rests in c.bear on the hollow outlined box and flashes up
                        // or down from there.
                        val bidTint = rememberTickTint(r.bid, c.bear)
                        // softWrap is off so the three-part price stays on one line inside the
                        // fixed-width box.
                        Text(mt5Price(r.bid, bidTint), softWrap = false)
                    }
                    Spacer(Modifier.width(8.dp))
                    // ASK button — green, filled.
                    Box(
                        modifier = Modifier.width(104.dp).background(c.bull, RoundedCornerShape(5.dp))
                            .padding(vertical = 9.dp, horizontal = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The ask rests in c.header because its text sits on the filled c.bull
                        // background.
                        val askTint = rememberTickTint(r.ask, c.header)
                        Text(mt5Price(r.ask, askTint), softWrap = false)
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))
            }
        }

        // An empty list is always shown as loading; there is no separate state for a market with
        // no symbols. The message is drawn below the list.
        if (rows.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                Text("Loading market…", color = c.dim, fontSize = 14.sp, fontFamily = interFamily, style = KavixType.tabular)
            }
        }
    }
}

/**
 * Slim header strip — the symbol in bold on the left, live BID (red) and
 * ASK (green) on the right.
 */
@Composable
fun Mt5SymbolStrip(row: MobileMarketRow?, modifier: Modifier = Modifier) {
    val c = mt5
    Row(
        modifier = modifier.fillMaxWidth().background(c.header).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null row shows a dash in place of the symbol, bid and ask.
        Text(
            row?.symbol ?: "—",
            color = c.text,
            fontSize = 16.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = interFamily,
            style = KavixType.tabular,
        )
        Spacer(Modifier.weight(1f))
        // The bid and ask are shown as raw strings, without mt5Price splitting or tick flashes.
        Text(row?.bid ?: "—", color = c.bear, fontSize = 15.5.sp, fontFamily = interFamily, style = KavixType.tabular)
        Text(row?.ask ?: "—", color = c.bull, fontSize = 15.5.sp, fontFamily = interFamily, style = KavixType.tabular)
    }
}
