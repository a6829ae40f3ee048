package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.KavixStatus
import com.sellatia.trader.data.KavixStatusView
import com.sellatia.trader.data.Tier

// Main layout of the KAVIX home page: the status band, the hero figures, the
// metric grid, the account and book panels, any blockers and the action button.
@Composable
fun KavixHomeScreen(
    state: ClientState,
    view: KavixStatusView,
    tier: Tier,
    onOpenAi: () -> Unit,
    onConnect: () -> Unit,
    onEmergencyStop: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(K.ground)) {
        // The status band sits outside the scrolling column, so it and its emergency stop stay on
        // screen while the content scrolls.
        KavixStatusBand(view, modeChipFor(view), onEmergencyStop)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KDim.gutter, vertical = 13.dp),
        ) {
            // Only the first broker connection feeds the hero figures; any others are ignored
            // here.
            val conn = state.brokerConnections.firstOrNull()
            val fig = conn?.figures
            val equity = fig?.equity?.toDoubleOrNull()
            val openPos = fig?.openPositions
            val currency = conn?.currency
            // Unlike riskPct below, there is no fallback here: the budget is null whenever no pack
            // code matches the selection.
            val dailyLossBudget = state.riskPacks?.packs?.let { list ->
                list.firstOrNull { it.code == state.riskPacks.selected }?.maxDailyLoss
            }
            // Falls back to the first pack when none matches the selection.
            val riskPct = state.riskPacks?.let { rp ->
                (rp.packs.firstOrNull { it.code == rp.selected } ?: rp.packs.firstOrNull())?.riskPerTradePct
            }

            // The hero depends on parsed equity, not on view.hasConnection, so a connection whose
            // equity is missing or not numeric still gets the not-connected hero.
            if (equity == null) NotConnectedHero(onConnect)
            else ConnectedHero(equity, openPos, currency, dailyLossBudget, riskPct)

            Spacer(Modifier.height(KDim.gapL))
            MetricGrid(state, view)

            // This panel and the open book below are mutually exclusive, both keyed on
            // hasConnection.
            if (!view.hasConnection) {
                Spacer(Modifier.height(KDim.gapL))
                PairAccountPanel(onConnect)
            }

            Spacer(Modifier.height(KDim.gapL))
            Row(Modifier.fillMaxWidth().background(K.raised).padding(start = 0.dp), verticalAlignment = Alignment.Top) {
                // The accent bar has a fixed 58dp height and does not grow with longer action
                // text.
                Box(Modifier.width(2.dp).height(58.dp).background(K.accent))
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    KLabel("Current action", K.accent)
                    Spacer(Modifier.height(4.dp))
                    KBody(currentAction(state, view), 13)
                }
            }

            // With no blockers the whole section, heading included, is left out.
            if (view.blockers.isNotEmpty()) {
                Spacer(Modifier.height(KDim.gapL))
                KLabel("Needs your attention", K.warn)
                Spacer(Modifier.height(KDim.gapS))
                view.blockers.forEach { b ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text("•", fontSize = 12.sp, color = K.warn, modifier = Modifier.padding(end = 7.dp))
                        Column(Modifier) {
                            KBody(b.title, 12, weight = FontWeight.SemiBold)
                            KBody(b.detail, 11, K.inkDim)
                        }
                    }
                }
            }

            if (view.hasConnection) {
                Spacer(Modifier.height(KDim.gapL))
                OpenBook(state)
            }

            Spacer(Modifier.height(KDim.gapL))
            // Without a connection the button always connects and is primary, whatever the status;
            // PLAN_READY only changes it once connected.
            KButton(
                text = when {
                    !view.hasConnection -> "Connect MT5 account"
                    view.status == KavixStatus.PLAN_READY -> "Review plan"
                    else -> "Open KAVIX AI"
                },
                primary = view.status == KavixStatus.PLAN_READY || !view.hasConnection,
                onClick = if (!view.hasConnection) onConnect else onOpenAi,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
