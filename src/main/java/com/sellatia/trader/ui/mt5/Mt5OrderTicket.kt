/*
 * Builds a deal ticket screen for one market quote and, once a ticket exists, shows the risk
 * verdict for it. Volume, stop loss and take profit live as text state in the main composable and
 * are passed raw to onEvaluate when the sell or buy button is tapped; this file does not check
 * them. The caller is expected to answer with a ManualTicket and, later, a RiskDecision; with
 * those, Mt5TicketVerdict draws the figures and enables Place only for an approved or reduced-size
 * status. The busy flag disables both side buttons, Cancel and Place while work is in flight. The
 * smaller private composables are layout pieces drawn with the mt5 colour set.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ManualTicket
import com.sellatia.trader.brand.Branding
import com.sellatia.trader.core.AccountSnapshot
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.RiskDecision
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.graphics.Color
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The deals ticket: volume, stop loss and take profit, and a sell/buy pair whose
 * buttons carry the live bid and ask.
 *
 * [onEvaluate] receives the side, volume, stop loss and take profit as entered.
 */
@Composable
fun Mt5OrderTicket(
    quote: MobileMarketRow?,
    ticket: ManualTicket?,
    decision: RiskDecision?,
    busy: Boolean,
    onEvaluate: (side: String, volume: String, stopLoss: String, takeProfit: String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    prefillStopLoss: String? = null,
    prefillTakeProfit: String? = null,
    modifier: Modifier = Modifier,
) {
    val c = mt5
    // Held with remember and no keys, so the volume survives symbol changes for as long as this
    // composable stays in the composition. The default "0.10" equals one of VOLUME_STEPS, so that
    // chip starts highlighted.
    var volume by remember { mutableStateOf("0.10") }

    // Reset to the prefill whenever the symbol or the prefill changes.
    // The fields stay editable.
    var stopLoss by remember(quote?.symbol, prefillStopLoss) { mutableStateOf(prefillStopLoss.orEmpty()) }
    // With a null prefill the field starts empty and shows its placeholder; any hand edit is
    // discarded when the symbol or the prefill changes, because the remember keys change.
    var takeProfit by remember(quote?.symbol, prefillTakeProfit) {
        mutableStateOf(prefillTakeProfit.orEmpty())
    }

    // imePadding reserves room for the on-screen keyboard and verticalScroll lets the lower fields
    // and buttons scroll into view above it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.ink)
            .imePadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // The symbol strip is drawn even before a quote arrives; it receives the nullable quote as
        // it is.
        Mt5SymbolStrip(quote)

        if (quote == null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(30.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Waiting for a live quote.",
                    color = c.dim,
                    fontSize = 14.sp,
                    fontFamily = interFamily,
                    style = KavixType.tabular,
                )
            }
            // Leaving the Column here means no inputs or side buttons exist without a quote, so
            // onEvaluate cannot fire until one arrives.
            return@Column
        }

        // Closed-market notice under the symbol; the buttons below are disabled as well.
        if (!quote.marketOpen) {
            // Only a notice; the actual blocking comes from the marketOpen term in each
            // SideButton's enabled flag.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(c.surfaceAlt)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "${quote.symbol} is closed. Nothing can be placed until it reopens.",
                    color = c.warning,
                    fontSize = 13.sp,
                )
            }
        }

        // ---- volume -------------------------------------------------------
        Field(label = "VOLUME", hint = "lots requested") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each tap steps by 0.01 through shiftVolume, for example "0.10" becomes "0.09",
                // while "0.01" stays "0.01" because of the floor there.
                Stepper(glyph = "\u2212", onClick = { volume = shiftVolume(volume, -1) })
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Typed text goes through TicketInput's filter, so the volume can still hold
                    // odd strings such as "1.2.3"; shiftVolume treats those as 0.10.
                    TicketInput(value = volume, onChange = { volume = it }, placeholder = "0.10", align = TextAlign.Center)
                }
                Stepper(glyph = "+", onClick = { volume = shiftVolume(volume, +1) })
            }
            Spacer(Modifier.height(7.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (preset in VOLUME_STEPS) {
                    // Selection is exact string equality, so a typed "0.1" or "1" highlights no
                    // chip, while stepping lands on two-decimal strings that can match, for
                    // example "0.09" plus one step gives "0.10".
                    val selected = preset == volume
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(if (selected) c.accentFill else c.surfaceAlt)
                            .clickable { volume = preset }
                            .padding(vertical = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            preset,
                            color = if (selected) c.onAccentFill else c.dim,
                            fontSize = 13.sp,
                            fontFamily = interFamily,
                            style = KavixType.tabular,
                        )
                    }
                }
            }
        }

        // ---- stops --------------------------------------------------------
        // Both are entered as prices.
        Field(label = "STOP LOSS", hint = "price \u2014 required, the engine sizes off it") {
            TicketInput(value = stopLoss, onChange = { stopLoss = it }, placeholder = "0.00000", align = TextAlign.Start)
        }
        Field(label = "TAKE PROFIT", hint = "price \u2014 required, the engine judges reward against it") {
            TicketInput(value = takeProfit, onChange = { takeProfit = it }, placeholder = "0.00000", align = TextAlign.Start)
        }

        // ---- the pair -----------------------------------------------------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // SELL is labelled with the bid and BUY with the ask; both pass the current volume and
            // stop strings as typed, and the side as an upper-case string.
            SideButton(
                label = "SELL",
                price = quote.bid,
                tint = c.bear,
                enabled = !busy && quote.marketOpen,
                modifier = Modifier.weight(1f),
                onClick = { onEvaluate("SELL", volume, stopLoss, takeProfit) },
            )
            SideButton(
                label = "BUY",
                price = quote.ask,
                tint = c.accentFill,
                enabled = !busy && quote.marketOpen,
                modifier = Modifier.weight(1f),
                onClick = { onEvaluate("BUY", volume, stopLoss, takeProfit) },
            )
        }
        Text(
            "A sell fills at the bid, a buy at the ask. Both prices come from the server.",
            modifier = Modifier.padding(horizontal = 14.dp),
            color = c.faint,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(14.dp))

        // ---- verdict ------------------------------------------------------
        if (ticket != null) {
            // The verdict panel appears as soon as a ticket exists, even while decision is still
            // null and pricing is under way.
            Mt5TicketVerdict(
                ticket = ticket,
                decision = decision,
                busy = busy,
                onConfirm = onConfirm,
                onCancel = onCancel,
            )
        }

        Spacer(Modifier.height(14.dp))
        Text(
            Branding.footnote,
            modifier = Modifier.padding(horizontal = 14.dp),
            color = c.faint,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Kept as two-decimal strings so they compare equal to the default volume and to what shiftVolume
 * returns.
 */
private val VOLUME_STEPS = listOf("0.01", "0.10", "0.50", "1.00")

// ─── Card atoms ─────────────────────────────────────────────────────────────

@Composable
private fun Card(content: @Composable () -> Unit) {
    val c = mt5
    Column(Modifier.fillMaxWidth().background(c.surface).padding(12.dp)) { content() }
}

@Composable
private fun CardTitle(text: String) {
    Text(text, color = mt5.text, fontSize = 15.sp,
        fontFamily = interFamily, fontWeight = FontWeight.Bold)
}

@Composable
private fun Strong(text: String) {
    Text(text, color = mt5.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun Hint(text: String) {
    Text(text, color = mt5.faint, fontSize = 13.sp, lineHeight = 18.sp)
}

@Composable
private fun Caption(text: String) {
    Text(text, color = mt5.dim, fontSize = 11.5.sp)
}

@Composable
private fun Verdict(lines: List<Pair<String, Boolean>>) {
    val c = mt5
    Column(Modifier.fillMaxWidth().background(c.surfaceAlt).padding(10.dp)) {
        lines.forEach { (text, warn) ->
            Text(text, color = if (warn) c.warning else c.bull,
                fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                modifier = Modifier.padding(vertical = 1.dp))
        }
    }
}

@Composable
private fun Toggle(label: String, hot: Boolean, onClick: () -> Unit) {
    val c = mt5
    Box(Modifier.clip(RoundedCornerShape(6.dp))
        .background(if (hot) c.accentFill else c.surfaceAlt)
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center) {
        Text(label, color = if (hot) c.onAccentFill else c.text, fontSize = 13.sp,
            fontFamily = interFamily, fontWeight = if (hot) FontWeight.Bold else FontWeight.SemiBold)
    }
}

@Composable
private fun RowScope.SideToggle(side: String, take: Boolean, onClick: () -> Unit) {
    val c = mt5
    val base = if (side == "buy") c.bull else c.bear
    val tint = if (take) base else c.dim          // muted when unselected
    val active = c.accent.copy(alpha = 0.07f)      // faint tint when selected
    Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
        .background(if (take) active else c.surface)
        .border(if (take) 1.dp else 0.dp, base, RoundedCornerShape(10.dp))
        .clickable(onClick = onClick).padding(vertical = 13.dp),
        contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(tint))
            Spacer(Modifier.width(7.dp))
            Text(if (side == "buy") "BUY / LONG" else "SELL / SHORT", color = tint,
                fontSize = 13.5.sp, fontFamily = interFamily, fontWeight = FontWeight.Bold)
        }
    }
}

// ─── Gates & verdict ────────────────────────────────────────────────────────

private data class TicketGates(
    val risk: AgentConfig, val account: AccountSnapshot, val todayPnl: Double, val qty: Double, val price: Double,
    /** The caller's resting SL, parsed. */
    val stopLoss: Double,
)

/**
 * Draws the evaluated ticket: a header with side, symbol and status, the trade figures, the
 * engine's numbers when a decision exists, then Cancel and Place. Place is tappable only when the
 * status is APPROVED or REDUCED_SIZE and nothing is busy; Cancel only needs busy to be false.
 */
@Composable
private fun Mt5TicketVerdict(
    ticket: ManualTicket,
    decision: RiskDecision?,
    busy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val c = mt5
    Column(Modifier.fillMaxWidth().background(c.surface).padding(14.dp)) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The header is green only for an exact "BUY"; any other side string takes the bear
            // colour.
            Text("${ticket.side} ${ticket.symbol}",
                color = if (ticket.side == "BUY") c.bull else c.bear,
                fontSize = 15.5.sp, fontFamily = interFamily, fontWeight = FontWeight.Bold,
                style = KavixType.tabular)
            Spacer(Modifier.weight(1f))
            // Underscores become spaces, so "REDUCED_SIZE" reads "REDUCED SIZE"; with no decision
            // it shows "PRICING…" while busy and a dash otherwise. Any status other than the two
            // accepted ones, or none, is coloured as a rejection.
            Text(
                decision?.status?.replace('_', ' ') ?: if (busy) "PRICING…" else "—",
                color = when (decision?.status) {
                    "APPROVED" -> c.bull
                    "REDUCED_SIZE" -> c.warning
                    null -> c.dim
                    else -> c.bear
                },
                fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp
            )
        }

        Spacer(Modifier.height(10.dp))

        // Trade lines
        Line("Entry", ticket.entry); Line("Stop loss", ticket.stopLoss); Line("Take profit", ticket.takeProfit)
        Line("Volume requested", "${ticket.volume} lots")
        // Without a decision only the requested lines above are shown.
        if (decision != null) {
            // A null approved quantity prints "none" in the bear colour; otherwise the number is
            // shown in the accent colour with " lots" appended.
            Line("Volume approved",
                decision.approvedQuantity?.let { "$it lots" } ?: "none",
                tint = if (decision.approvedQuantity == null) c.bear else c.accent)
            // "$$it" renders a literal dollar sign followed by the value, for example a riskAmount
            // of 12.5 reads "$12.5".
            decision.riskAmount?.let { Line("Risk on this trade", "$$it") }
            decision.riskReward?.let { Line("Reward vs risk", "1 : $it") }

            // The projection block sits below a one-pixel rule; the loss line gets a minus sign
            // and the profit line a plus sign, added here in the string, not taken from the
            // values.
            decision.projection?.let { p ->
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule)); Spacer(Modifier.height(8.dp))
                Line("If the stop is hit", "−$${p.netLossAtStop}", tint = c.bear)
                Line("If the target is hit", "+$${p.netProfitAtTarget}", tint = c.bull)
                Line("Costs included", "$${p.estimatedCommission} commission, $${p.estimatedSpreadCost} spread")
                // A blank disclosure is skipped so no empty text or extra spacing appears.
                if (p.disclosure.isNotBlank()) { Spacer(Modifier.height(6.dp)); Text(p.disclosure, color = c.faint, fontSize = 13.sp) }
            }

            // When a blocking reason exists it is shown alone in the bear colour; only when it is
            // null does the elvis branch list up to three reasons whose outcome is "INFO".
            decision.blockingReason?.let {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth()
                    .background(c.surfaceAlt).padding(10.dp)) {
                    Text(it.detail, color = c.bear, fontSize = 13.sp)
                }
            } ?: decision.reasons.filter { it.outcome == "INFO" }.take(3).forEach {
                Spacer(Modifier.height(4.dp)); Text(it.detail, color = c.dim, fontSize = 12.5.sp)
            }
        }

        Spacer(Modifier.height(12.dp))

        // A null decision counts as not placeable, so Place stays disabled while pricing.
        val placeable = decision != null && (decision.status == "APPROVED" || decision.status == "REDUCED_SIZE")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Cancel
            Box(Modifier.weight(1f).background(c.surfaceAlt)
                .clickable(enabled = !busy, onClick = onCancel).padding(vertical = 12.dp),
                contentAlignment = Alignment.Center) {
                Text("Cancel", color = c.dim, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // Place
            Box(Modifier.weight(1f)
                .background(if (placeable && !busy) c.accentFill else c.surfaceAlt)
                .clickable(enabled = placeable && !busy, onClick = onConfirm)
                .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center) {
                // Busy wins over everything, then non-placeable; the placeable label falls back to
                // an empty quantity, giving "Place  lots", if approvedQuantity is null.
                Text(
                    when {
                        busy -> "Working…"
                        !placeable -> "Cannot place"
                        else -> "Place ${decision?.approvedQuantity ?: ""} lots · KAVIX ledger"
                    },
                    color = if (placeable && !busy) c.onAccentFill else c.dim,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Filled by KAVIX's internal engine against KAVIX market data and booked on the KAVIX ledger. " +
            "No order reaches your broker, and nothing here moves real money.",
            color = c.dim, fontSize = 11.sp, lineHeight = 14.sp)
    }
}

/**
 * Stacks a small upper-case label, the given input content and a faint hint, with fixed gaps,
 * inside horizontal padding shared by all three ticket fields.
 */
@Composable
private fun Field(
    label: String,
    hint: String,
    content: @Composable () -> Unit,
) {
    val c = mt5
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(label, color = c.dim, fontSize = 13.sp, letterSpacing = 1.sp)
        Spacer(Modifier.height(5.dp))
        content()
        Spacer(Modifier.height(3.dp))
        Text(hint, color = c.faint, fontSize = 13.sp)
    }
}

/**
 * The MT5 ticket's numeric input: accepts digits and a decimal point, at most
 * 12 characters, and shows the placeholder while the value is empty.
 */
@Composable
private fun TicketInput(value: String, onChange: (String) -> Unit, placeholder: String, align: TextAlign) {
    val c = mt5
    // The placeholder and the field are drawn in the same Box, so the placeholder text shows
    // underneath the empty field and disappears once a character is entered.
    Box(
        Modifier
            .fillMaxWidth()
            .background(c.surfaceAlt)
            .padding(horizontal = 10.dp, vertical = 10.dp),
    ) {
        if (value.isEmpty()) Text(
            placeholder, color = c.faint, fontSize = 16.5.sp, fontFamily = interFamily,
            textAlign = align, modifier = Modifier.fillMaxWidth(), style = KavixType.tabular,
        )
        // Every change keeps only digits and dots and cuts to 12 characters, for example a pasted
        // "-1,234.5" becomes "1234.5"; more than one dot is not prevented, so parsing is left to
        // the callers.
        BasicTextField(
            value = value,
            onValueChange = { onChange(it.filter { ch -> ch.isDigit() || ch == '.' }.take(12)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = TextStyle(color = c.text, fontSize = 16.5.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, textAlign = align, fontFeatureSettings = "tnum"),
            cursorBrush = SolidColor(c.accent),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// This file holds part of the order-ticket screen: two small composables, one
// stepper button that shows a glyph and one side button that shows a label
// and a price, both drawn with the MT5 colour set.

/** Small square stepper button (38dp) showing a glyph. */
@Composable
private fun Stepper(glyph: String, onClick: () -> Unit) {
    val c = mt5
    Box(
        Modifier
            .size(38.dp)
            .background(c.surfaceAlt)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(glyph, color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

/** Side button filled with the tint when enabled, with a label and the price rendered inside. */
@Composable
private fun SideButton(
    label: String, price: String, tint: Color, enabled: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    // When disabled the button drops its tint for surfaceAlt, dims both texts and its clickable
    // ignores taps, so the colour always matches whether a tap will call onClick.
    val c = mt5
    Column(
        modifier
            .background(if (enabled) tint else c.surfaceAlt)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = if (enabled) c.onAccentFill else c.dim,
            fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Text(price, color = if (enabled) c.onAccentFill else c.dim,
            fontSize = 16.5.sp, fontWeight = FontWeight.Bold,
            fontFamily = interFamily, style = KavixType.tabular)
    }
}

/**
 * One label on the left and a tabular value pushed to the right by a weighted spacer; the default
 * tint is read from mt5 at each call.
 */
@Composable
private fun Line(label: String, value: String, tint: Color = mt5.text) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = mt5.dim, fontSize = 13.sp)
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
    // BigDecimal keeps the 0.01 steps exact, where Double could yield values such as
    // 0.30000000000000004; unparsable text, including an empty string, starts from 0.10, so ""
    // with +1 gives "0.11".
    val value = current.toBigDecimalOrNull() ?: BigDecimal("0.10")
    // The step scales with direction, so a direction of 5 adds 0.05 and -3 subtracts 0.03.
    val stepped = value + BigDecimal("0.01") * BigDecimal(direction)
    // The floor is applied before rounding: "0.01" with -1 gives 0.00, which is raised to 0.01.
    val floored = if (stepped < BigDecimal("0.01")) BigDecimal("0.01") else stepped
    // Rounding to two places with HALF_UP normalises typed input, for example "1" plus one step
    // gives "1.01" and "1.005" plus one step gives 1.015, returned as "1.02"; toPlainString avoids
    // exponent notation.
    return floored.setScale(2, RoundingMode.HALF_UP).toPlainString()
}
