/*
 * Lays out the trade tab as a header row, a row of four page chips and the chosen page below them.
 * Its only state is one saved page index. Each chip writes its own index into it, and the when
 * block reads it to pick which screen is composed. The callbacks are not called here; they are
 * handed on unchanged to the page screens.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Money
import com.sellatia.trader.core.TradePlan

/**
 * Chip labels in page order. A label's position is the index stored in page and matched by the
 * when below, so reordering this list without the when changes which screen a chip opens.
 */
private val TerminalPages = listOf("Signals", "Positions", "Plan", "Journal")

/**
 * Trade tab: the mandate bar (objectives, change agent) over four pages — signals to take
 * ([onOrder] with the symbol), open positions ([onClose] one, [onCancel] all), the trade plan of a
 * symbol ([planFor]) and the journal of closed trades.
 */
@Composable
fun TerminalScreen(
    state: TraderUiState,
    onOrder: (String) -> Unit,
    onClose: (Long) -> Unit,
    onCancel: () -> Unit,
    onEditObjectives: () -> Unit,
    planFor: (String) -> TradePlan?,
    onChangePackage: () -> Unit,
) {
    // rememberSaveable keeps the chosen page across recomposition and saved-state restore. It
    // starts at 0, the Signals page.
    var page by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(state.config.displayName, color = packageColor(state.config.pkg), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Second header line: the per-trade risk formatted by Money.rupees, then the
                // number of open positions taken from state.positions.size.
                Text("${Money.rupees(state.config.riskPerTradeInr)} per trade · ${state.positions.size} open",
                    color = fxMuted, fontSize = 12.5.sp)
            }
            TerminalLink("Objectives", onEditObjectives)
            TerminalLink("Change agent", onChangePackage)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TerminalPages.forEachIndexed { index, label ->
                val selected = index == page
                // Each chip has weight 1f, so the four share the row width equally. clip comes
                // before background so the tint follows the rounded corners. clickable comes
                // before padding so the whole padded chip is the tap target.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (selected) fxAccent.copy(alpha = 0.16f) else fxSurfaceAlt)
                        .clickable { page = index }.padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (selected) fxAccent else fxMuted, fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold)
                }
            }
        }
        // Index 0, 1 and 2 have their own branches; 3 and any other value fall to JournalScreen.
        when (page) {
            0 -> SignalsScreen(state, onOrder)
            1 -> TradesScreen(state, onClose, onCancel)
            2 -> PlanScreen(state, planFor, onOrder)
            else -> JournalScreen(state)
        }
    }
}

@Composable
private fun TerminalLink(text: String, onClick: () -> Unit) {
    // clip precedes clickable so the press ripple stays inside the rounded corners. Padding after
    // clickable widens the tap area around the text.
    Text(text, color = fxAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp))
}
