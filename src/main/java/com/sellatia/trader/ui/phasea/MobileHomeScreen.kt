/*
 * Builds the Home tab as a lazy column of six items, fed from TraderUiState and PhaseAState, with
 * no state of its own. The opportunity and live-chart items come from helper objects built on each
 * composition, and their members are called inside `with`. The market card turns the backend state
 * and flags into labelled rows and a refresh button. The autopilot card combines the running flag,
 * the halt reason and the daily counters with the auto-trade switch and the kill button, which
 * report back through onAutoTrade and onKill.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Money
import com.sellatia.trader.data.BackendState
import com.sellatia.trader.data.PhaseAState
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.KeyValueRow
import com.sellatia.trader.ui.NoticeBanner
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.SectionTitle
import com.sellatia.trader.ui.SimulationFootnote
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBackground
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

/**
 * Home tab: portfolio overview, the backend's market status with its refresh ([onPrimary]), the
 * top opportunity (opens the AI tab through [onTab]), the live chart, and the autopilot with its
 * kill switch ([onKill]: autopilot off and every position closed).
 */
@Composable
fun MobileHomeScreen(
    state: TraderUiState,
    phaseA: PhaseAState,
    onTab: (String) -> Unit,
    onPrimary: () -> Unit,
    onKill: () -> Unit,
    onAutoTrade: (Boolean) -> Unit,
) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { FxCard(Modifier.fillMaxWidth()) { MobileHomeContent(state) } }
        item { MarketStatusCard(phaseA, onPrimary) }
        // The helper gets the loaded plan, the state and onTab, and its invoke is called in its
        // own scope.
        item { with(OpportunityHeroItem(phaseA.plan, state, onTab)) { invoke() } }
        item { with(MobileHomeItem(state)) { LiveMarketCard() } }
        item { AutopilotCard(state, onAutoTrade, onKill) }
        item { SimulationFootnote() }
    }
}

@Composable
private fun MarketStatusCard(phaseA: PhaseAState, onRefresh: () -> Unit) {
    // Each backend state maps to a label and a colour, e.g. OFFLINE_FALLBACK shows "SIMULATED" in
    // the accent colour. The when is used as a value, so a new BackendState needs a case here.
    val (label, color) = when (phaseA.backendState) {
        BackendState.CONNECTING -> "CONNECTING" to fxGold
        BackendState.CONNECTED -> "LIVE DATA" to fxBull
        BackendState.OFFLINE_FALLBACK -> "SIMULATED" to fxAccent
        BackendState.ERROR -> "ERROR" to fxBear
    }
    FxCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { SectionTitle("Markets") }
            Pill(label, color, dot = true)
        }
        Spacer(Modifier.height(6.dp))
        // A blank session is shown as a dash.
        KeyValueRow("Session", phaseA.session.ifBlank { "—" })
        KeyValueRow("Market", if (phaseA.marketOpen) "Open" else "Closed", if (phaseA.marketOpen) fxBull else fxMuted)
        KeyValueRow("AI service", if (phaseA.backendHealthy) "Healthy" else "Unavailable", if (phaseA.backendHealthy) fxBull else fxGold)
        // Counts the rows in phaseA.markets, whatever their content.
        KeyValueRow("Symbols quoted", phaseA.markets.size.toString())
        phaseA.errorMessage?.let {
            Spacer(Modifier.height(8.dp))
            NoticeBanner("Market data", it)
        }
        Spacer(Modifier.height(10.dp))
        // Disabled while loading, so a refresh cannot be started twice from here.
        Button(
            onClick = onRefresh,
            enabled = !phaseA.loading,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = fxAccent, contentColor = fxBackground,
                disabledContainerColor = fxSurfaceAlt, disabledContentColor = fxFaint),
        ) { Text(if (phaseA.loading) "Refreshing…" else "Refresh market data", fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun AutopilotCard(state: TraderUiState, onAutoTrade: (Boolean) -> Unit, onKill: () -> Unit) {
    // The border turns green while autopilot is running.
    FxCard(Modifier.fillMaxWidth(), border = if (state.running) fxBull.copy(alpha = 0.4f) else fxBorder) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Autopilot · ${state.config.displayName}", color = fxText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // A halt reason takes precedence over the running flag and is drawn in gold. If
                // there is no halt reason, the text depends on running.
                Text(
                    state.haltReason ?: if (state.running) "Trading qualifying setups within your limits" else "Paused — open trades still managed",
                    color = if (state.haltReason != null) fxGold else fxMuted, fontSize = 12.5.sp, lineHeight = 18.sp,
                )
            }
            // The switch shows state.running and only reports the requested value. It moves once
            // the caller updates state.
            Switch(
                checked = state.running,
                onCheckedChange = onAutoTrade,
                colors = SwitchDefaults.colors(checkedThumbColor = fxBackground, checkedTrackColor = fxBull,
                    uncheckedThumbColor = fxFaint, uncheckedTrackColor = fxSurfaceAlt, uncheckedBorderColor = fxBorder),
            )
        }
        Spacer(Modifier.height(6.dp))
        // Shows trades so far against the daily cap, e.g. "3 / 5".
        KeyValueRow("Trades today", "${state.tradesToday} / ${state.config.maxTradesPerDay}")
        KeyValueRow("Daily budget left", Money.rupees(state.remainingDailyBudgetInr), fxGold)
        Spacer(Modifier.height(10.dp))
        // The kill button is enabled whether or not autopilot is running.
        OutlinedButton(onClick = onKill, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text("Kill switch — stop and close all", color = fxBear, fontWeight = FontWeight.Bold)
        }
    }
}
