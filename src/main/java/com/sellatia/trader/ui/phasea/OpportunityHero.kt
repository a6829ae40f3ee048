/*
 * Picks the top opportunity from one of three sources, in order: a loaded backend plan, then the
 * engine's topOpportunity signal, then a fixed no-trade placeholder. Each branch fills the same
 * five values, and one card layout renders them. The whole card calls onOpen on tap.
 * aiDecisionColor maps a plan decision to its colour and is shared with the AI tab.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.TraderUiState
import com.sellatia.trader.core.Objective
import com.sellatia.trader.core.SignalAction
import com.sellatia.trader.data.AiDecision
import com.sellatia.trader.data.MobileAiPlan
import com.sellatia.trader.ui.ConfidenceGauge
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/**
 * The best opportunity now: the backend's AI plan when one is loaded, otherwise the simulated
 * engine's top-ranked signal. A tap opens the AI tab.
 */
@Composable
internal fun OpportunityHero(plan: MobileAiPlan?, state: TraderUiState, onOpen: () -> Unit) {
    val signal = state.topOpportunity
    val title: String
    val decision: String
    val confidencePct: Double
    val color: Color
    val detail: String
    // The plan wins whenever one is loaded, even if the engine has a signal.
    when {
        plan != null -> {
            title = plan.symbol
            decision = plan.decision.name.replace('_', ' ')
            // The backend reports confidence as a 0–1 fraction.
            confidencePct = plan.confidence.toDouble() * 100.0
            color = aiDecisionColor(plan.decision)
            // A blank explanation is replaced by the plan's regime.
            detail = plan.explanation.ifBlank { plan.regime }
        }
        signal != null -> {
            title = signal.display
            decision = signal.action.name
            // The signal's confidence is passed on unscaled, since it is already on the 0–100
            // scale the plan's confidence is converted to.
            confidencePct = signal.confidence
            color = when (signal.action) {
                SignalAction.BUY -> fxBull
                SignalAction.SELL -> fxBear
                SignalAction.HOLD -> fxFaint
            }
            // The first rationale line is used when there is one, otherwise the regime label.
            detail = signal.rationale.firstOrNull() ?: signal.regime.label
        }
        else -> {
            title = "No opportunity"
            decision = "NO TRADE"
            confidencePct = 0.0
            color = fxFaint
            detail = Objective.NO_TRADE_MESSAGE
        }
    }
    // The border uses the decision colour at 40% alpha.
    FxCard(Modifier.fillMaxWidth().clickable(onClick = onOpen), border = color.copy(alpha = 0.4f)) {
        Text("Top opportunity", color = fxMuted, fontSize = 12.5.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            ConfidenceGauge(confidencePct, color, size = 58)
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = fxText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.size(8.dp))
                    // The pill is unfilled whenever the colour is fxFaint: NO_TRADE, HOLD and the
                    // placeholder.
                    Pill(decision, color, filled = color != fxFaint, fontSize = 9)
                }
                // Long detail text is cut to three lines with an ellipsis.
                Text(detail, color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        Text("Open AI analysis →", color = fxAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 10.dp))
    }
}

/**
 * An exhaustive when, so a new AiDecision constant must get a colour here.
 */
internal fun aiDecisionColor(decision: AiDecision): Color = when (decision) {
    AiDecision.BUY -> fxBull
    AiDecision.SELL -> fxBear
    AiDecision.NO_TRADE -> fxFaint
}
