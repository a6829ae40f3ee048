package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatia.trader.ClientState
import java.util.Locale

// Open-positions section: error or empty text, otherwise one row per broker position.
@Composable
private fun OpenBook(state: ClientState) {
    val rows = state.brokerPositions
    KLabel("Open positions")
    Spacer(Modifier.height(KDim.gapS))
    when {
        // Null means nothing reported yet, which is kept apart from an empty list meaning no open
        // positions.
        rows == null -> KBody(state.brokerPositionsError ?: "Not reported yet.", 13, K.inkFaint)
        rows.isEmpty() -> KBody("No positions open at the broker.", 13, K.inkFaint)
        else -> Column(Modifier.fillMaxWidth()) {
            for (bp in rows) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted column takes the spare width, pushing the P&L figure to the
                    // right edge.
                    Column(Modifier.weight(1f)) {
                        KFigure(bp.symbol, 14)
                        Spacer(Modifier.height(2.dp))
                        // A fixed locale keeps the uppercase side the same on every device
                        // language.
                        KBody("${bp.side.uppercase(Locale.US)} ${bp.volume} @ ${bp.openPrice}", 11, K.inkFaint)
                    }
                    // Profit comes as text and may be missing or unparseable; either case shows a
                    // dash rather than a misleading zero. Parsed values print signed to two
                    // places, e.g. 12.5 gives "+12.50", and zero gets the neutral colour.
                    val pnl = bp.profit?.toDoubleOrNull()
                    if (pnl == null) KBody("—", 13, K.inkFaint)
                    else KFigure(String.format(Locale.US, "%+.2f", pnl), 14,
                        when { pnl > 0 -> K.bull; pnl < 0 -> K.bear; else -> K.ink })
                }
            }
        }
    }
}
