/*
 * Home-screen cards driven by ClientState: a scrolling market strip, the account equity hero, the
 * demo controls and the autopilot switch. Each reads its figures from state and reports taps only
 * through the callbacks passed in. The strip keeps one piece of remembered state, a map of the
 * last bid per symbol, which it uses to show each symbol's tick direction. Missing figures are
 * shown as dashes or status words instead of being left out.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.DemoWords
import com.sellatia.trader.data.HomeBelt
import com.sellatia.trader.data.KavixFigures
import com.sellatia.trader.data.accountLine
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxMuted

/**
 * The live market strip: the broker's quotes (or the public markets before a broker is linked),
 * salted with the plan and risk chips. Tapping a price opens Trading, a plan chip the plans, and
 * the brand chip Autopilot.
 */
@Composable
internal fun MarketSlider(
    state: ClientState,
    onOpenMarkets: () -> Unit,
    onOpenAutopilot: () -> Unit,
    onOpenPlans: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Takes the broker symbols eligible for AI and keeps only those that have a quote; a symbol
    // with no quote is dropped.
    val broker = state.brokerAiUniverse?.eligible.orEmpty().mapNotNull { row ->
        state.brokerMarketQuotes[row.canonicalSymbol]?.quote?.let {
            SliderQuote(row.canonicalSymbol, row.brokerSymbol, it.bid, it.spread)
        }
    }
    // Public markets are used only when not a single broker quote survives, so one broker quote is
    // enough to replace them all.
    val quotes = broker.ifEmpty { state.markets.map { SliderQuote(it.symbol, it.displayName, it.bid, it.spread) } }
    // The pack shown is the one whose code equals the selected code; it is null when there are no
    // packs or none matches.
    val pack = state.riskPacks?.let { p -> p.packs?.firstOrNull { it.code == p.selected } }
    val entries = HomeBelt.mix(quotes, HomeBelt.info(state.subscription?.planName, pack?.riskPerTradePct, pack?.maxDailyLossPct))
    // The tick direction of each symbol against the bid shown on the previous composition.
    val last = remember { mutableMapOf<String, Double>() }
    // compareTo gives -1, 0 or 1. For example, a previous bid of 4066.0 and a new bid of 4066.5
    // give 1. A first sighting or an unparseable bid gives 0. A recomposition with an unchanged
    // bid also resets the direction to 0.
    val directions = quotes.associate { q ->
        val now = q.bid.toDoubleOrNull()
        val before = last[q.symbol]
        // An unparseable bid leaves the earlier stored value in place.
        if (now != null) last[q.symbol] = now
        q.symbol to if (now == null || before == null) 0 else now.compareTo(before)
    }
    // Returns only after the map update, so the last bids are still recorded when there is nothing
    // to draw.
    if (entries.isEmpty()) return
    LazyRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(entries.size, itemContent = MarketBeltItem(entries, directions, onOpenMarkets, onOpenPlans, onOpenAutopilot))
    }
}

/** The real account's hero: equity, floating P/L and the quick facts, with the hide toggle. */
@Composable
internal fun AccountCard(
    state: ClientState,
    connection: BrokerConnection?,
    checking: Boolean,
    connecting: Boolean,
    currency: String,
    hiddenOn: Boolean,
    onToggleHidden: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val figures = connection?.figures
    // Hiding masks only non-null values, so a missing figure still reads "—" rather than dots.
    // Otherwise the formatter's null result also falls back to "—".
    fun shown(value: String?) = if (hiddenOn && value != null) "••••••" else KavixFigures.money(value, currency) ?: "—"
    val pnl = figures?.floatingPnl?.toDoubleOrNull()
    // Null when there is no autopilot data, which drops the autopilot label. The value is true
    // only for the exact status "ACTIVE".
    val agentOn = state.autopilot?.agent?.status?.let { it == "ACTIVE" }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        HomeHeroCard(
            chip = accountLine(connection),
            aiLabel = agentOn?.let { if (it) "AUTOPILOT ON" else "AUTOPILOT OFF" },
            aiOn = agentOn == true,
            eyebrow = "Equity",
            big = when {
                // A connected account wins over the connecting and checking flags.
                connection != null -> shown(figures?.equity)
                connecting -> "Connecting…"
                checking -> "Checking…"
                else -> "No account connected"
            },
            sub = figures?.floatingPnl?.let { shown(it) + " floating P/L" },
            subTone = if (hiddenOn || pnl == null || pnl == 0.0) 0 else if (pnl > 0) 1 else -1,
            facts = listOf(
                Triple("Balance", shown(figures?.balance), 0),
                Triple("Free margin", shown(figures?.freeMargin), 0),
                Triple("Open trades", figures?.openPositions?.toString() ?: "—", 0),
            ),
        )
        // The hide toggle appears only with an account, since there is nothing to mask without
        // one.
        if (connection != null) {
            Text(
                if (hiddenOn) "Show figures" else "Hide figures",
                Modifier.align(Alignment.End).clickable(onClick = onToggleHidden).padding(4.dp),
                color = fxAccent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** The demo's controls: what the AI is doing, its main action, pause, the terminal and history. */
@Composable
internal fun DemoActions(
    state: ClientState,
    onStartDemo: () -> Unit,
    onDemoAutopilot: (Boolean) -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenDemoHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val demo = state.demo
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(DemoWords.body(demo), color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
        // The primary button appears only when DemoWords.primary returns a label. It starts the
        // demo when the demo is fresh, and otherwise turns the demo autopilot on.
        DemoWords.primary(demo, state.demoBusy)?.let { label ->
            WebButton(label, true, { if (demo?.fresh == true) onStartDemo() else onDemoAutopilot(true) })
        }
        // Pause appears only while the demo AI is on.
        if (demo?.aiOn == true) WebButton(DemoWords.PAUSE, false, { onDemoAutopilot(false) })
        state.demoError?.let { Text(it, color = fxBear, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WebButton(DemoWords.OPEN, false, onOpenTerminal, Modifier.weight(1f))
            WebButton(DemoWords.HISTORY, false, onOpenDemoHistory, Modifier.weight(1f))
        }
    }
}

/** The autopilot switch row: what the agent is doing, and the switch that turns it on or off. */
@Composable
internal fun AutopilotSwitch(state: ClientState, onToggleAutopilot: (Boolean) -> Unit) {
    // The switch is on only when isRunning is true; a missing agent counts as off.
    val on = state.autopilot?.agent?.isRunning == true
    Box(Modifier.coachMark(UserGuide.Mark.AUTOPILOT_SWITCH)) {
        ToggleRow(
            "Autopilot",
            state.autopilot?.agent?.status?.lowercase()?.replaceFirstChar { it.uppercase() } ?: if (on) "On" else "Off",
            on,
            enabled = !state.busy,
            onChange = onToggleAutopilot,
        )
    }
}
