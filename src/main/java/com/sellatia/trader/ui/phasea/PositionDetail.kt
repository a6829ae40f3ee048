/*
 * Draws one simulated position as a card: a header with the instrument name and a direction pill,
 * the open P&L, a meter of progress toward target, and a tappable close label. The P&L and meter
 * share a sign-based color, and tapping close hands the position's id to the caller's callback.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.PositionRow
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.ui.KeyValueRow
import com.sellatia.trader.ui.MeterBar
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.pnlColor

/** Simulated position: open P&amp;L, progress toward target, and a close action. */
@Composable
fun PositionDetail(row: PositionRow, onClose: (Long) -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.Top) {
            // The weight makes the name take all leftover width, which pushes the pill to the
            // row's end.
            Text(row.instrument.display, color = fxText, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // Only a direction named exactly "BUY" gets the bull color; any other direction gets
            // the bear color.
            Pill(row.position.direction.name,
                if (row.position.direction.name == "BUY") fxBull else fxBear,
                Modifier, true, 9)
        }
        KeyValueRow("Open P&L", Fmt.signedUsd(row.pnlUsd), pnlColor(row.pnlUsd))
        // It uses the same pnlColor as the P&L line, so the meter and the figure always match.
        MeterBar(row.progressToTarget, pnlColor(row.pnlUsd),
            modifier = Modifier.fillMaxWidth().height(6.dp))
        // The remembered lambda is rebuilt only when onClose or row changes. Because clickable
        // comes before padding, the 10dp top padding is also part of the tap area.
        Text("Close simulated position",
            color = fxBear,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = remember(onClose, row) { { onClose(row.position.id) } })
                .padding(top = 10.dp))
    }
}
