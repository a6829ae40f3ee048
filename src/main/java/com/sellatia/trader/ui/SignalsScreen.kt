/*
 * Renders the trading signals tab as one lazily built scrolling list. The list has a header item
 * with a feed badge, an explanation and an optional status card, then one card per ranked watch
 * row, then a closing disclaimer. Each card shows an instrument's signal, its entry, stop and
 * target, the rationale lines and an expandable list of per-model votes. The single callback is
 * raised with the instrument symbol when the user presses the take button. The private extension
 * properties at the end turn the shared TraderUiState into the simulated badge and the readiness
 * check used by the header.
 */
package com.sellatia.trader.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.TraderUiState
import com.sellatia.trader.WatchRow
import com.sellatia.trader.broker.BrokerGateway
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.SignalAction
import com.sellatia.trader.core.TradeSignal

// ──────────────────────── Signals ────────────────────────

@Composable
fun SignalsScreen(state: TraderUiState, onTake: (symbol: String) -> Unit) {
    val signals = state.rankedSignals
    // Counts rows whose signal exists and is BUY or SELL, regardless of confidence; a row with no
    // signal yet counts as not actionable.
    val actionable = signals.count { it.signal?.action != null && it.signal.action != SignalAction.HOLD }

    // Every item shares the 16dp outer padding and a 12dp gap, so the header, the cards and the
    // footer are spaced evenly.
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()) {
                    FxSectionHeader("Live signals", spacerEnd = Modifier.weight(1f))
                    // The badge reads SIMULATED in violet only when the connection state is
                    // SIMULATED; any other connection state shows LIVE in the bull color.
                    Pill(if (state.simulated) "SIMULATED" else "LIVE", if (state.simulated) fxViolet else fxBull,
                        dot = true)
                }
                // The threshold is read from the current config and printed with zero decimals, so
                // this text follows any change to minConfidence on the next recomposition.
                Text("Every refresh, six independent models vote on every instrument — Dow trend, " +
                    "multi-timeframe confirmation, RSI, Bollinger, MACD and ADX regime. Only trades " +
                    "above " + Fmt.decimals(state.config.minConfidence, 0) + "% confidence fire automatically.",
                    color = fxFaint, fontSize = 12.5.sp, lineHeight = 18.sp)
                // The spinner shows while the list is empty or no row has a signal yet, and it
                // takes priority over the no-setups notice; when rows exist but none has a signal,
                // the cards below still render as warming-up cards.
                if (signals.isEmpty() || !state.signalsReady) {
                    FxCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = fxAccent, strokeWidth = 2.dp,
                                modifier = Modifier.size(26.dp))
                            Spacer(Modifier.height(10.dp))
                            Text("Calculating signals…", color = fxMuted, fontSize = 13.sp)
                        }
                    }
                } else if (actionable == 0) {
                    // Reached only when signals exist and are ready but every one is HOLD or
                    // missing, so the warn-bordered notice replaces the spinner.
                    FxCard(Modifier.fillMaxWidth(), border = FxWarn.copy(alpha = 0.4f)) {
                        Text("No clean setups right now — every signal is HOLD or too low-confidence. " +
                            "That is the model refusing to force a trade in choppy, unclear conditions.",
                            color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp)
                    }
                }
            }
        }
        // Lazy list keys must be unique, so each symbol may appear at most once in rankedSignals;
        // keying by symbol also keeps each card's saved toggle state attached to its instrument
        // when the ranking order changes.
        items(signals, key = { it.instrument.symbol }) { row ->
            SignalCard(row, state, onTake)
        }
        item {
            Text("Signals are educational — confidence reflects agreement between classic " +
                "technical indicators, not a guarantee. Forex is leveraged; size positions carefully.",
                color = fxFaint, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

@Composable
private fun SignalCard(row: WatchRow, state: TraderUiState, onTake: (symbol: String) -> Unit) {
    // Saved state keyed by symbol survives configuration changes and resets to collapsed if this
    // slot is reused for another instrument.
    var showVotes by rememberSaveable(row.instrument.symbol) { mutableStateOf(false) }
    val sig = row.signal
    // Recomputed only when the positions list or the symbol changes, not on every price tick that
    // recomposes the card.
    val alreadyOpen = remember(state.positions, row.instrument.symbol) {
        state.positions.any { it.position.symbol == row.instrument.symbol }
    }

    // Rows without a signal get a short placeholder card; the early return skips the whole trade
    // layout, which needs a non-null signal.
    if (sig == null) {
        FxCard(Modifier.fillMaxWidth()) {
            Column {
                Text(row.instrument.display, color = fxText, fontSize = 16.5.sp, fontWeight = FontWeight.Bold)
                Text("Warming up — not enough history yet", color = fxFaint, fontSize = 13.sp)
            }
        }
        return
    }

    val actionColor = when (sig.action) {
        SignalAction.BUY -> fxBull
        SignalAction.SELL -> fxBear
        SignalAction.HOLD -> fxFaint
    }
    // A card qualifies for autopilot only when it is BUY or SELL at or above the floor; for
    // example, with minConfidence 70 a BUY at 72 qualifies and gets an action-colored border,
    // while a SELL at 65 does not and shows the below-floor note further down.
    val qualifies = sig.confidence >= state.config.minConfidence && sig.action != SignalAction.HOLD

    FxCard(Modifier.fillMaxWidth(),
        border = if (qualifies) actionColor.copy(alpha = 0.45f) else fxBorder) {
        Column {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                ConfidenceGauge(sig.confidence, actionColor, size = 62)
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.instrument.display, color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.size(8.dp))
                        Pill(sig.action.name, actionColor,
                            filled = sig.action != SignalAction.HOLD, fontSize = 10)
                    }
                    Text(row.instrument.formatPrice(row.quote.mid), color = fxMuted, fontSize = 14.sp,
                        fontFamily = interFamily, style = KavixType.tabular)
                    Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                        Pill(sig.regime.label, fxViolet, fontSize = 9)
                        Spacer(Modifier.size(6.dp))
                        // Agreement is held as a fraction and shown as a whole percentage, so 0.83
                        // becomes "83% agree".
                        Pill("${Fmt.decimals(sig.agreement * 100, 0)}% agree", fxAccent, fontSize = 9)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Trade plan
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Equal weights split the row into three same-width tiles; the stop and target
                // tiles add their pip distance as a subtitle with one decimal.
                StatTile("Entry", row.instrument.formatPrice(sig.entry), Modifier.weight(1f))
                StatTile("Stop", row.instrument.formatPrice(sig.stopLoss), Modifier.weight(1f),
                    valueColor = fxBear, sub = Fmt.decimals(sig.stopPips, 1) + " pips")
                StatTile("Target", row.instrument.formatPrice(sig.takeProfit), Modifier.weight(1f),
                    valueColor = fxBull, sub = Fmt.decimals(sig.targetPips, 1) + " pips")
            }
            Spacer(Modifier.height(10.dp))
            // Rationale
            RationaleList(sig)
            // Model votes toggle
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp)).clickable { showVotes = !showVotes }.padding(vertical = 6.dp)) {
                Text(if (showVotes) "Hide the model votes" else "Show all six model votes",
                    color = fxAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Icon(if (showVotes) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null,
                    modifier = Modifier.size(16.dp), tint = fxAccent)
            }
            // The votes are composed only while expanded, so a collapsed card does no work for
            // them.
            AnimatedVisibility(showVotes) { ModelVotes(sig) }

            Spacer(Modifier.height(12.dp))
            // The button stays enabled for BUY or SELL signals below the confidence floor, so
            // manual trades are possible where the autopilot would skip; it is disabled for HOLD
            // or when a position in this symbol is already open.
            Button(
                onClick = { onTake(row.instrument.symbol) },
                modifier = Modifier.fillMaxWidth(),
                enabled = sig.action != SignalAction.HOLD && !alreadyOpen,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = actionColor, contentColor = fxBackground,
                    disabledContainerColor = fxSurfaceAlt, disabledContentColor = fxFaint
                )
            ) {
                Icon(when (sig.action) {
                    SignalAction.BUY -> Icons.AutoMirrored.Filled.TrendingUp
                    SignalAction.SELL -> Icons.AutoMirrored.Filled.TrendingDown
                    SignalAction.HOLD -> Icons.Filled.Pause
                }, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // The open-position check comes first, so a HOLD signal with an open position
                // reads "Already open"; otherwise an actionable label carries the confidence, for
                // example "Take long (78% confidence)".
                Text(when {
                    alreadyOpen -> "Already open"
                    sig.action == SignalAction.HOLD -> "No trade — wait"
                    else -> when (sig.action) {
                        SignalAction.BUY -> "Take long"
                        SignalAction.SELL -> "Take short"
                        else -> "Wait"
                    } + " (${Fmt.decimals(sig.confidence, 0)}% confidence)"
                }, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // Shown only for BUY or SELL signals under the floor, the same case where the button
            // is enabled but the card border is neutral.
            if (!qualifies && sig.action != SignalAction.HOLD) {
                Text("Below the ${Fmt.decimals(state.config.minConfidence, 0)}% floor — the autopilot will " +
                    "skip this one, but you can still take it manually.",
                    color = fxFaint, fontSize = 12.5.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}

@Composable
private fun RationaleList(signal: TradeSignal) {
    Column {
        // Each rationale string becomes one bulleted row in list order; an empty rationale list
        // draws nothing and adds no height.
        signal.rationale.forEach { line ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                // The 6dp top padding drops the 4dp dot to roughly the middle of the first text
                // line at a 20sp line height, so it stays aligned when the text wraps.
                Box(Modifier.padding(top = 6.dp).size(4.dp).clip(CircleShape).background(fxFaint))
                Text(line, color = fxMuted, fontSize = 13.sp, lineHeight = 20.sp,
                    modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/** Each model's vote: its bias, weighted score in [-1, 1] and the reason it gives. */
@Composable
private fun ModelVotes(signal: TradeSignal) {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every vote is drawn in list order; the count of six in the toggle label comes from text,
        // not from the size of this list.
        signal.votes.forEach { vote ->
            val color = when (vote.bias) {
                SignalAction.BUY -> fxBull
                SignalAction.SELL -> fxBear
                SignalAction.HOLD -> fxFaint
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(fxSurfaceAlt).padding(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(vote.name, color = fxText, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Shows the raw score with two decimals times the weight with one decimal, for
                    // example "0.63 × 1.5", colored by the vote's bias rather than by the sign of
                    // the score.
                    Text("${Fmt.decimals(vote.score, 2)} × ${Fmt.decimals(vote.weight, 1)}", color = color, fontSize = 12.5.sp,
                        fontFamily = interFamily, style = KavixType.tabular)
                    Spacer(Modifier.size(6.dp))
                    Pill(vote.bias.name, color, fontSize = 9)
                }
                Text(vote.note, color = fxMuted, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
        }
    }
}

/** The simulated feed is the only one this terminal trades on. */
private val TraderUiState.simulated: Boolean get() = connection == BrokerGateway.ConnectionState.SIMULATED

/** Signals are ready once the first analysis has produced a signal for some instrument. */
private val TraderUiState.signalsReady: Boolean get() = watch.any { it.signal != null }
