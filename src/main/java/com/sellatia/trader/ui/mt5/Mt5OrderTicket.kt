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
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.RiskDecision
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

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
    decision: RiskDecision,
    busy: Boolean,
    onEvaluate: (side: String, volume: String, stopLoss: String, takeProfit: String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    prefillStopLoss: String? = null,
    prefillTakeProfit: String? = null,
    modifier: Modifier = Modifier,
) {
    val c = mt5
    // Not keyed on the symbol, so the volume carries over when the quote switches instruments,
    // unlike the two stop fields. The default "0.10" equals one of the VOLUME_STEPS strings, so
    // that preset starts highlighted.
    var volume by remember { mutableStateOf("0.10") }

    // Reset to the prefill whenever the symbol or the prefill changes.
    // The fields stay editable.
    var stopLoss by remember(quote?.symbol, prefillStopLoss) { mutableStateOf(prefillStopLoss.orEmpty()) }
    // Keyed the same way as the stop loss: a new symbol or a new prefill discards whatever was
    // typed here.
    var takeProfit by remember(quote?.symbol, prefillTakeProfit) {
        mutableStateOf(prefillTakeProfit.orEmpty())
    }

    // The IME padding comes before the scroll, so the scroll viewport shrinks above the keyboard
    // and the lower fields can still be scrolled into view while typing.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.ink)
            .imePadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Mt5SymbolStrip(quote)

        // With no quote there is no bid or ask to show, so only the symbol strip and this message
        // render.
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
            // Ends the column early, so no input or button is composed without a quote. The
            // remembered field state above is still kept.
            return@Column
        }

        // Closed-market notice under the symbol; the buttons below are disabled as well.
        if (!quote.marketOpen) {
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
                Stepper(glyph = "\u2212", onClick = { volume = shiftVolume(volume, -1) })
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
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
                    // Plain string equality, so a typed "0.1" or "1" does not highlight the "0.10"
                    // or "1.00" preset.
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
            // The four values go out exactly as typed, unparsed, and may be empty. The bid and ask
            // shown on the buttons are not passed.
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
            // Shown only once a ticket exists. The decision is passed through unchanged alongside
            // it.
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
 * These strings are compared to the field text verbatim, so they must keep the same formatting as
 * the default volume and the placeholder.
 */
private val VOLUME_STEPS = listOf("0.01", "0.10", "0.50", "1.00")
