/*
 * Draws the order-plan screen: a symbol picker, then either a notice or a set of cards for the
 * chosen symbol's TradePlan, followed by take and copy buttons. PlanScreen keeps the selected
 * symbol in saveable state. On every recomposition it looks up the Instrument and asks planFor for
 * a plan. The private composables below only read that plan, and they format every price through
 * the Instrument. Tapping a pill writes the new symbol into state, which recomposes the screen and
 * queries planFor again.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.Instruments
import com.sellatia.trader.core.SignalAction
import com.sellatia.trader.core.TradePlan

// ═════════════════════════════════════════════════════════════════════════════
//  ORDER PLAN — levels, position size, and the full reasoning.
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun PlanScreen(
    state: TraderUiState,
    planFor: (symbol: String) -> TradePlan?,
    onTake: (String) -> Unit
) {
    // User-selectable symbol, seeded to the first watchlist entry.
    var selectedSymbol by rememberSaveable {
        // The seed is the first watchlist row's symbol, or "EURUSD" when the watchlist is empty or
        // that row has no instrument. rememberSaveable uses this seed only on first composition
        // and keeps the choice across configuration changes, so later watchlist updates do not
        // reset the selection.
        mutableStateOf(state.watch.firstOrNull()?.instrument?.symbol ?: "EURUSD")
    }
    // An unknown symbol falls back to EURUSD. This instrument supplies the labels, the price
    // formatting and the symbol passed to onTake, while the plan lookup below still uses
    // selectedSymbol.
    val instrument = Instruments.find(selectedSymbol) ?: Instruments.EURUSD
    // This runs again on every recomposition; a null result selects the notice branch further
    // down.
    val plan = planFor(selectedSymbol)
    // This is read here in composable scope because CompositionLocal values cannot be read inside
    // the onClick lambda that uses it.
    val clipboard = LocalClipboardManager.current

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // Symbol picker: a scrollable row of pills, the selected one tonal.
            FxCard(modifier = Modifier.fillMaxWidth()) {
                Column {
                    SectionTitle("Symbol")
                    Spacer(Modifier.height(8.dp))
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        state.watch.forEach { row ->
                            val sym = row.instrument.symbol
                            // A click changes selectedSymbol, which recomposes the screen with a
                            // new plan. The tonal style marks the pill that matches the current
                            // selection.
                            Pill(
                                sym,
                                fxAccent,
                                Modifier.clickable { selectedSymbol = sym },
                                filled = sym == selectedSymbol
                            )
                        }
                    }
                }
            }
        }

        // Without a plan only the banner is shown, so the take and copy buttons cannot appear for
        // a symbol that has no plan.
        if (plan == null) {
            item {
                NoticeBanner(
                    "No plan for ${instrument.symbol}",
                    "Showing no Trade Plan for this instrument until real market data and " +
                        "enough historical bars arrive - a plan from empty data is wrong, so " +
                        "nothing synthetic is generated.",
                    accent = fxFaint
                )
            }
        } else {
            // Each card is a separate lazy item, so the cards appear top to bottom in this order.
            item { PlanHeader(plan) }
            item { PlanLevels(plan, instrument) }
            item { PlanSizing(plan) }
            item { PlanNarrative(plan) }
            item {
                // Take the trade, or copy the plan's levels to the clipboard.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the instrument's symbol is passed on; the plan itself is not handed to
                    // onTake.
                    Button(onClick = { onTake(instrument.symbol) }, modifier = Modifier.weight(1f)) {
                        Text("Take trade")
                    }
                    OutlinedButton(
                        onClick = {
                            val summary = buildString {
                                appendLine("${plan.display} ${plan.action.name}")
                                appendLine(
                                    "Entry: ${instrument.formatPrice(plan.entryZoneLow)} – " +
                                        instrument.formatPrice(plan.entryZoneHigh)
                                )
                                appendLine("Stop: ${instrument.formatPrice(plan.stopLoss)}")
                                // Targets keep the plan's order. An empty list leaves just the
                                // header, entry and stop lines.
                                plan.targets.forEach { appendLine("${it.label}: ${instrument.formatPrice(it.price)}") }
                            }
                            clipboard.setText(AnnotatedString(summary))
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Copy plan")
                    }
                }
            }
        }
        // This trailing spacer is always added, giving extra room below the last item on top of
        // the content padding.
        item { Spacer(Modifier.height(8.dp)) }
    }
}

@Composable
private fun PlanHeader(plan: TradePlan) {
    // The when covers every SignalAction value, so adding a new action requires a colour branch
    // here.
    val directionColor = when (plan.action) {
        SignalAction.BUY -> fxBull
        SignalAction.SELL -> fxBear
        SignalAction.HOLD -> fxFaint
    }
    // The border uses the direction colour at 40% alpha, so BUY, SELL and HOLD cards are outlined
    // differently.
    FxCard(
        modifier = Modifier.fillMaxWidth(),
        border = directionColor.copy(alpha = 0.4f)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ConfidenceGauge(plan.confidence, directionColor, size = 70)
            Column(Modifier.padding(start = 14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(plan.display, color = fxText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.size(8.dp))
                    // The HOLD pill is drawn without the tonal fill; BUY and SELL pills are tonal.
                    Pill(
                        text = plan.action.name,
                        color = directionColor,
                        filled = plan.action != SignalAction.HOLD
                    )
                }
                Text(
                    plan.regime.description, color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp
                )
                // The risk percentage is formatted with one decimal through Fmt.pct.
                Text(
                    "Mandate: ${plan.config.displayName} · " +
                        "${Fmt.pct(plan.config.riskPerTradePct, 1)} per trade",
                    color = fxFaint, fontSize = 12.5.sp, modifier = Modifier.padding(top = 3.dp)
                )
            }
        }
    }
}

@Composable
private fun PlanLevels(plan: TradePlan, instrument: Instrument) {
    FxCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            SectionTitle("Levels")
            Spacer(Modifier.height(8.dp))
            KeyValueRow(
                "Entry zone",
                "${instrument.formatPrice(plan.entryZoneLow)} – ${instrument.formatPrice(plan.entryZoneHigh)}"
            )
            // The value shows the stop price followed by the stop distance in pips to one decimal,
            // tinted with the bear colour.
            KeyValueRow(
                "Stop loss",
                "${instrument.formatPrice(plan.stopLoss)}  (${Fmt.decimals(plan.stopPips, 1)}p)",
                valueColor = fxBear
            )
            Spacer(Modifier.height(6.dp))
            // Each target gets one row: a label pill, the formatted price, and its pip, R-multiple
            // and close statistics aligned to the right.
            plan.targets.forEach { tp ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Pill(tp.label, fxBull, fontSize = 9)
                    Text(
                        "  ${instrument.formatPrice(tp.price)}",
                        color = fxText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = interFamily,
                        style = KavixType.tabular
                    )
                    // This weighted spacer absorbs the free width, pushing the statistics text to
                    // the row's right edge.
                    Spacer(Modifier.weight(1f))
                    // The close suffix appears only when closePct is positive; for example,
                    // closePct 50 appends " · close 50%", and closePct 0 adds nothing. The if
                    // expression is the right operand of the plus, so it applies only to this
                    // string.
                    Text(
                        "${Fmt.decimals(tp.pips, 1)}p · ${Fmt.decimals(tp.rMultiple, 2)}R" +
                            if (tp.closePct > 0) " · close ${tp.closePct}%" else "",
                        color = fxMuted, fontSize = 12.5.sp, fontFamily = interFamily,
                        style = KavixType.tabular
                    )
                }
            }
        }
    }
}

/** Position sizing: lots, dollar risk and reward, pip value, margin and leverage,
 *  plus the optional [TradePlan.sizingNote]. */
@Composable
private fun PlanSizing(plan: TradePlan) {
    FxCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            SectionTitle("Sizing", "worked out from your equity")
            Spacer(Modifier.height(10.dp))
            // The first row pairs the dollar risk with its percentage, and the reward with the
            // plan's risk-reward multiple, each tile taking an equal third of the width.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Lot size is shown to two decimals.
                StatTile("Position", "${Fmt.decimals(plan.lots, 2)} lots", Modifier.weight(1f))
                StatTile(
                    "Risking", Fmt.usd(plan.riskUsd), Modifier.weight(1f),
                    valueColor = fxBear, sub = Fmt.pct(plan.riskPct, 2)
                )
                StatTile(
                    "Targeting", Fmt.usd(plan.rewardUsd), Modifier.weight(1f),
                    valueColor = fxBull, sub = "${Fmt.decimals(plan.riskReward, 2)}R"
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The second row holds pip value and margin in dollars, plus the configured
                // leverage.
                StatTile("Per pip", Fmt.usd(plan.pipValueUsd), Modifier.weight(1f))
                StatTile("Margin", Fmt.usd(plan.marginUsd), Modifier.weight(1f))
                // Leverage is printed as "1:" followed by the value with no decimals.
                StatTile(
                    "Leverage", "1:${Fmt.decimals(plan.config.leverage, 0)}",
                    Modifier.weight(1f)
                )
            }
            // The gold note and its spacer are added only when sizingNote is non-null.
            plan.sizingNote?.let {
                Spacer(Modifier.height(10.dp))
                NoticeBanner("Sizing note", it, accent = fxGold)
            }
        }
    }
}

/** The why, the invalidation, the management — readable paragraphs, as
 *  [TradePlan] assembled them. */
@Composable
private fun PlanNarrative(plan: TradePlan) {
    FxCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            SectionTitle("Why")
            Spacer(Modifier.height(8.dp))
            // Thesis entries become accent-dotted bullets in list order; an empty list leaves the
            // heading with nothing under it.
            plan.thesis.forEach { Bullet(it, fxAccent) }

            Spacer(Modifier.height(14.dp))
            SectionTitle("Invalidation")
            Spacer(Modifier.height(8.dp))
            // The invalidation is a single string drawn as one paragraph, unlike the two bulleted
            // lists around it.
            Text(
                plan.invalidation, color = fxMuted, fontSize = 13.sp, lineHeight = 20.sp
            )

            Spacer(Modifier.height(14.dp))
            SectionTitle("Management")
            Spacer(Modifier.height(8.dp))
            // Management steps use violet dots, which sets them apart from the thesis bullets.
            plan.management.forEach { Bullet(it, fxViolet) }
        }
    }
}

@Composable
private fun Bullet(text: String, dotColor: Color) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 6dp top padding and Top alignment keep the dot level with the first line of text,
        // even when the text wraps onto several lines.
        Box(
            Modifier.padding(top = 6.dp).size(5.dp).clip(CircleShape).background(dotColor)
        )
        Text(
            text, color = fxMuted, fontSize = 13.sp, lineHeight = 20.sp,
            modifier = Modifier.padding(start = 9.dp)
        )
    }
}
