/*
 * Builds the trading screen's account summary, open-position list and closed-deal history as
 * Compose views, with every colour read from `mt5`. Money values arrive as strings and are printed
 * mostly as they are. They are parsed (to BigDecimal or Double) only to choose a sign, work out a
 * percentage or compute a reward-to-risk ratio. Both lists show a caption header, then either an
 * empty-state message or a LazyColumn keyed by id. Closing a position goes through a per-row
 * confirm dialog before the caller's `onClose` gets the position id.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.brand.Branding
import com.sellatia.trader.data.AccountState
import com.sellatia.trader.data.ClosedTrade
import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

/**
 * Shared text style for figures: the Inter font with the tabular style, so digits in stacked rows
 * line up in columns.
 */
@Composable
private fun Mt5Text(text: String, size: Int = 13, color: Color = mt5.text, weight: FontWeight = FontWeight.Normal, modifier: Modifier = Modifier) {
    Text(text = text, modifier = modifier, color = color, fontSize = size.sp, fontWeight = weight, fontFamily = interFamily, style = KavixType.tabular)
}

@Composable
private fun Cap(text: String, modifier: Modifier = Modifier) {
    Text(text = text, modifier = modifier, color = mt5.dim, fontSize = 13.sp, letterSpacing = 1.sp)
}

/**
 * Null or blank input shows an em dash, and text that is not a number is returned unchanged. Zero
 * counts as non-negative, so it gets a plus sign. For example, "12.5" gives "+$12.5", "0" gives
 * "+$0" and "-3.20" gives "$-3.20", with the minus after the dollar.
 */
fun signed(value: String?): String {
    if (value.isNullOrBlank()) return "—"
    val number = value.toBigDecimalOrNull() ?: return value
    val prefix = if (number.signum() >= 0) "+" else ""
    // The `${'$'}` template writes a literal dollar sign between the prefix and the number.
    return "$prefix${'$'}$number"
}

@Composable
fun Mt5AccountLine(account: AccountState?, accountNumber: String?, modifier: Modifier = Modifier) {
    // The palette is read once into `c` so the rest of the body uses a short name.
    val c = mt5
    Column(modifier = modifier.fillMaxWidth().background(c.surface).padding(horizontal = 14.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Mt5Text(accountNumber ?: "—", 12, c.dim)
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier.background(c.surfaceAlt, RoundedCornerShape(4.dp)).padding(horizontal = 7.dp, vertical = 3.dp)
            ) {
                Text(Branding.getModeLabel(), color = c.accent, fontSize = 13.sp, letterSpacing = 1.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        // Equity gets only a dollar prefix and no sign, unlike the floating result below it, which
        // goes through `signed`.
        Mt5Text(account?.equity?.let { "$$it" } ?: "—", 27, weight = FontWeight.Bold)   // equity
        Row(verticalAlignment = Alignment.CenterVertically) {
            Cap("EQUITY")
            Spacer(Modifier.weight(1f))
            Mt5Text(signed(account?.floatingPnl), 13, color = resultColor(account?.floatingPnl), weight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Cell("BALANCE", account?.balance?.let { "$$it" } ?: "—")
            Cell("MARGIN",  account?.usedMargin?.let { "$$it" } ?: "—")
            Cell("FREE",    account?.freeMargin?.let { "$$it" } ?: "—")
            // Margin level gets a percent suffix instead of a dollar prefix, and falls back to a
            // dash like the other cells.
            Cell("LEVEL",   account?.marginLevel?.let { "$it%" } ?: "—")
        }
        // The warning needs both a loaded account and an unhealthy pricing flag, so a null account
        // shows dashes but no warning.
        if (account != null && !account.pricingHealthy) {
            Spacer(Modifier.height(10.dp))
            Text(
                "Some quotes are unavailable. Figures that depend on a price are withheld rather than shown as zero.",
                color = c.warning, fontSize = 12.5.sp,
            )
        }
    }
}

@Composable
private fun Cell(label: String, value: String) {
    Column {
        Cap(label); Spacer(Modifier.height(2.dp)); Mt5Text(value, 12)
    }
}

@Composable
fun Mt5Positions(
    positions: List<OpenPosition>,
    onClose: (String) -> Unit,
    modifier: Modifier = Modifier,
    kavixAiIds: Set<String> = emptySet(),
    balance: String? = null,
) {
    val c = mt5
    Column(modifier = modifier.fillMaxSize().background(c.ink)) {
        Row(modifier = Modifier.fillMaxWidth().background(c.surface).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
            Cap("POSITION", Modifier.weight(1f))
            Cap("VOLUME")
        }
        // An empty list shows a centred message in place of the LazyColumn, under the same header
        // row.
        if (positions.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                Text("No open positions.", color = c.dim, fontSize = 14.sp)
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                // Keying rows by position id ties each row's remembered `askClose` flag to its
                // position, so an open dialog stays with the right position if the list changes
                // order.
                items(positions, key = { it.id }) { p ->
                    val isAi = p.id in kavixAiIds
                    // The first matching case wins. AI positions get the selection colour whatever
                    // their side. Only the exact string "BUY" gets the bull tint, and any other
                    // side value gets the bear tint.
                    val posBg = when {
                        isAi -> c.selection
                        p.side == "BUY" -> c.bull.copy(alpha = 0.06f)
                        else -> c.bear.copy(alpha = 0.06f)
                    }
                    Row(modifier = Modifier.fillMaxWidth().background(posBg).padding(start = 14.dp, end = 10.dp, top = 10.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = p.side + " " + p.symbol, color = c.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(2.dp))
                            Text(text = "@ ${p.averageEntryPrice}  ·  SL ${p.stopLoss ?: "—"}  ·  TP ${p.takeProfit ?: "—"}", color = c.dim, fontSize = 12.sp, style = KavixType.tabular)
                            if (isAi) {
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    text = "AI",
                                    color = c.accent,
                                    fontSize = 13.sp,
                                    letterSpacing = 1.sp,
                                )
                            }
                            Spacer(Modifier.height(5.dp))
                            // Each row remembers its own flag, so opening the dialog on one row
                            // leaves the other rows unchanged.
                            var askClose by remember { mutableStateOf(false) }
                            OutlinedButton(onClick = { askClose = true }, shape = RoundedCornerShape(12.dp), contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 9.dp, vertical = 0.dp), modifier = Modifier.height(26.dp)) { Text("Close", fontSize = 12.sp, color = c.bear) }
                            if (askClose) {
                                // The dialog text repeats side, quantity, symbol and entry price,
                                // so the user can check which position is about to be closed.
                                AlertDialog(
                                    onDismissRequest = { askClose = false },
                                    containerColor = c.surface,
                                    title = { Text("CLOSE POSITION?", color = c.text, letterSpacing = 1.sp, fontSize = 14.sp, fontWeight = FontWeight.Black) },
                                    text = { Text("Close ${p.side} ${p.openQuantity} ${p.symbol} @ ${p.averageEntryPrice} at market?", color = c.dim, fontSize = 13.sp) },
                                    confirmButton = {
                                        TextButton(onClick = { askClose = false; onClose(p.id) }) {
                                            // Only this confirm button calls `onClose`, and it
                                            // clears the flag first so the dialog goes away as the
                                            // request is made.
                                            Text("CLOSE", color = c.bear, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                                        }
                                    },
                                    dismissButton = {
                                        TextButton(onClick = { askClose = false }) { Text("CANCEL", color = c.dim) }
                                    },
                                )
                            }
                        }
                        Column(modifier = Modifier.width(78.dp), horizontalAlignment = Alignment.End) {
                            Mt5Text("${p.openQuantity} lot", 12)
                            Mt5Text(p.floatingPnl?.let { "$$it" } ?: "—", 12, color = resultColor(p.floatingPnl), weight = FontWeight.Bold)
                            // For example, a floating result of "25" against a balance of "1000"
                            // gives "2.50". When no balance is passed, the percentage line is left
                            // out.
                            val profitPercentFromBalance = percentOf(p.floatingPnl, balance)
                            if (profitPercentFromBalance != null) {
                                Mt5Text("${profitPercentFromBalance}%", 11, color = resultColor(profitPercentFromBalance))
                            }
                            if (isAi) {
                                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
                                // The label shows the rounded ratio, or a dash, before "R".
                                // Passing `rr` as well lets the tag dim itself when there is no
                                // ratio.
                                RoomTag(label = "ROOM · ${p.rr ?: "—"}R", accent = c.text, rr = p.rr, compact = true)
                            }
                        }
                    }
                    HorizontalDivider(color = c.rule)
                }
            }
        }
    }
}

/** Reward to risk of a position's resting target against its stop, to one decimal; null without both. */
private val OpenPosition.rr: Double?
    get() {
        // Each missing or unparsable price returns null early. Example: entry 1.1000, stop 1.0950
        // and target 1.1100 give a risk of 0.0050 and a reward of 0.0100, so the ratio is 2.0.
        val entry = averageEntryPrice.toDoubleOrNull() ?: return null
        // Absolute distances make the ratio the same for buy and sell positions, whichever side of
        // the entry the stop and target sit.
        val risk = kotlin.math.abs(entry - (stopLoss?.toDoubleOrNull() ?: return null))
        val reward = kotlin.math.abs((takeProfit?.toDoubleOrNull() ?: return null) - entry)
        // A stop placed exactly at the entry gives zero risk and returns null, not a division by
        // zero. Rounding ten times the ratio, then dividing by 10.0, keeps one decimal, so 2.46
        // becomes 2.5.
        return if (risk > 0.0) Math.round(reward / risk * 10) / 10.0 else null
    }

/** [pnl] as a percentage of [balance], to two decimals; null when either is missing or the balance is not positive. */
private fun percentOf(pnl: String?, balance: String?): String? {
    val p = pnl?.toBigDecimalOrNull() ?: return null
    // `takeIf` turns a zero or negative balance into null, so the division below never sees a zero
    // divisor.
    val b = balance?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return null
    // The value is scaled by 100 before dividing, with HALF_UP at two places. `toPlainString`
    // avoids exponent notation, so "-12.345" against "1000" gives "-1.23".
    return (p * java.math.BigDecimal(100)).divide(b, 2, java.math.RoundingMode.HALF_UP).toPlainString()
}

/** The room an AI position has to its target, as a small outlined tag; dim when no ratio is known. */
@Composable
private fun RoomTag(label: String, accent: Color, rr: Double?, compact: Boolean = false) {
    // Both the border, at 40% alpha, and the text use this tint, so a missing ratio dims the whole
    // tag.
    val tint = if (rr != null) accent else mt5.dim
    Box(
        modifier = Modifier.border(1.dp, tint.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
            .padding(horizontal = if (compact) 5.dp else 8.dp, vertical = if (compact) 1.dp else 3.dp),
    ) {
        Text(label, color = tint, fontSize = if (compact) 11.sp else 12.5.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp, fontFamily = interFamily, style = KavixType.tabular, maxLines = 1)
    }
}

/** The closed deals, newest as the server sends them: side, symbol, volume, prices, close time and net result. */
@Composable
fun Mt5History(trades: List<ClosedTrade>, modifier: Modifier = Modifier) {
    val c = mt5
    Column(modifier = modifier.fillMaxSize().background(c.ink)) {
        Row(modifier = Modifier.fillMaxWidth().background(c.surface).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
            Cap("DEAL", Modifier.weight(1f))
            Cap("PROFIT")
        }
        // Same empty-state layout as the positions list, with its own message.
        if (trades.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                Text("No closed trades yet.", color = c.dim, fontSize = 14.sp)
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                items(trades, key = { it.id }) { t ->
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Unlike the positions list, history colours the title text, not the
                            // row background: exactly "BUY" is bull and anything else is bear.
                            Text(text = "${t.side} ${t.symbol}", color = if (t.side == "BUY") c.bull else c.bear, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(2.dp))
                            // A null close price shows a dash after the arrow, while the entry
                            // price is printed as given.
                            Mt5Text("${t.openedQuantity} lot  ·  ${t.averageEntryPrice} → ${t.averageClosePrice ?: "—"}", 12, c.dim)
                            // Keeps the first 16 characters of the close time and replaces 'T'
                            // with a space, so an ISO-8601 timestamp shows as date plus hours and
                            // minutes. `listOfNotNull` drops a missing time or reason, so when
                            // both are null this line is empty.
                            Mt5Text(listOfNotNull(t.closedAt?.take(16)?.replace('T', ' '), t.closeReason).joinToString("  ·  "), 11, c.faint)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // The net result uses `signed`, so gains show an explicit plus and
                            // missing values a dash.
                            Mt5Text(signed(t.realizedNetPnl), 13, color = resultColor(t.realizedNetPnl), weight = FontWeight.Bold)
                            Mt5Text("fees ${t.commissionPaid} · swap ${t.swapPaid}", 11, c.faint)
                        }
                    }
                    HorizontalDivider(color = c.rule)
                }
            }
        }
    }
}
