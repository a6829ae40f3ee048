package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.data.RiskDecision
import com.sellatia.trader.data.VoiceDesk

import kotlinx.coroutines.delay

private val CallCard = Color(0xFF0F141B)

internal val CallGreen = Color(0xFF00C85A)

private val CallRed = Color(0xFFFF4D5E)

internal val CallInk = Color(0xFFE8EDF5)

internal val CallMuted = Color(0xFF8A93A6)

private val CallAmber = Color(0xFFF5B300)

/**
 * Shows one pending voice draft with its Cancel and Confirm buttons. verdict is null until the
 * risk gate has run, and every engine-derived line falls back to the draft's own numbers.
 */
@Composable
private fun DraftCard(
    d: VoiceDesk.Draft, verdict: RiskDecision?, real: Boolean,
    hinglish: Boolean, warned: Boolean,
    onConfirm: () -> Unit, onCancel: () -> Unit,
) {
    // Any Order side other than "BUY" is drawn red. Close and Modify drafts always use green.
    val accent = when (d) {
        is VoiceDesk.Draft.Order -> if (d.side == "BUY") CallGreen else CallRed
        is VoiceDesk.Draft.Close -> CallGreen
        is VoiceDesk.Draft.Modify -> CallGreen
    }
    // Second yes: when warned, the confirm button arms only after 2s.
    var armed by remember(warned) { mutableStateOf(!warned) }
    if (warned) {
        // Keyed on Unit, this runs once for each stretch in which warned stays true. If warned
        // goes false and back to true, the effect leaves and re-enters composition, so the 2s wait
        // starts over. remember(warned) has already reset armed to false by then.
        LaunchedEffect(Unit) { delay(2000); armed = true }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(CallCard, RoundedCornerShape(16.dp))
            .border(
                1.dp, accent.copy(alpha = 0.6f),
                RoundedCornerShape(16.dp)
            )
            .padding(14.dp),
    ) {
        when (d) {
            is VoiceDesk.Draft.Order -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${d.side} ${d.symbol}", color = accent,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Once the risk engine has measured the trade, show ITS
                    // approved size; the draft's own estimate is the fallback.
                    val displayLots = verdict?.approvedQuantity
                        ?: d.lots.toPlainString()
                    // The count prefix appears only for more than one order, e.g. count 3 with 0.5
                    // lots gives "3 × 0.5 lot · DEMO".
                    Text(
                        "${if (d.count > 1) "${d.count} × " else ""}" +
                                "$displayLots lot · ${if (real) "REAL" else "DEMO"}",
                        color = CallMuted, fontSize = 12.sp,
                    )
                }
                Text(
                    "SL ${d.stopLoss.toPlainString()}   TP ${
                        d.takeProfit?.toPlainString() ?: "—"
                    }${if (d.kavixLevels) "   · KAVIX AI levels" else ""}",
                    color = CallInk,
                    fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
                )
                // Risk display: engine numbers when the gate has run, the
                // user's own sizing basis as the fallback.
                val riskLine = when {
                    // Engine numbers win whenever the engine reports riskPct. A missing riskAmount
                    // then prints as an empty string rather than falling back to the draft's
                    // riskUsd.
                    verdict?.riskPct != null ->
                        "Risk engine: ${verdict.riskAmount ?: ""} · " +
                                "${verdict.riskPct}% of balance"
                    d.riskPct != null ->
                        "Risk ${d.riskUsd?.toPlainString() ?: ""} $ · " +
                                "${d.riskPct.toPlainString()}% of balance"
                    else -> null
                }
                // This line is amber when the draft is above the 1% rule and soft green otherwise.
                riskLine?.let {
                    Text(
                        it, color = if (d.aboveRule) CallAmber
                        else Color(0xFF9FE8B9), fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // The "1% = N lot" hint is omitted when lotsAtRule is null.
                if (d.aboveRule) {
                    Text(
                        "Above your 1% rule${d.lotsAtRule
                            ?.let { " — 1% = $it lot" } ?: ""}",
                        color = CallAmber, fontSize = 12.sp,
                    )
                }
                if (d.confirmTwice) {
                    Text(
                        "⚠ ${d.warning ?: "Above the safe risk line"}" +
                                if (warned) (if (hinglish)
                                    " — dobara confirm chahiye"
                                else " — needs your second yes") else "",
                        color = CallAmber, fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                if (verdict?.status == "REDUCED_SIZE") {
                    Text(
                        "The risk engine reduced the size to " +
                                "${verdict.approvedQuantity} lot",
                        color = CallAmber, fontSize = 12.sp,
                    )
                }
            }
            is VoiceDesk.Draft.Close -> {
                // Uses the plural only for more than one id, so an empty list reads "Close 0 …
                // position".
                Text(
                    "Close ${d.positionIds.size} ${d.symbol ?: ""} " +
                            "position${if (d.positionIds.size > 1) "s" else ""}",
                    color = accent, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                d.pl?.let {
                    // Zero and positive values get an explicit "+", e.g. "+0" or "+12.5". Negative
                    // values keep the minus sign from toPlainString.
                    Text(
                        "P/L now ${if (it.signum() >= 0) "+" else ""}" +
                                it.toPlainString(), color = CallInk,
                        fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
            is VoiceDesk.Draft.Modify -> {
                Text(
                    "Change SL / TP · ${d.symbol}", color = accent,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                // At most four changes are listed, each tagged with only the last six characters
                // of its position id.
                d.changes.take(4).forEach { c ->
                    Text(
                        "#${c.positionId.takeLast(6)}  " +
                                "SL ${c.oldStopLoss?.toPlainString() ?: "—"} → " +
                                "${c.stopLoss?.toPlainString() ?: "—"}   " +
                                "TP ${c.oldTakeProfit?.toPlainString() ?: "—"} → " +
                                (c.takeProfit?.toPlainString() ?: "—"),
                        color = CallInk, fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
        Text(
            if (hinglish) "Confirm ke liye \"haan\" boliye · cancel ke liye \"nahi\""
            else "Say \"yes\" to confirm · \"no\" to cancel",
            color = CallMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CallButton("Cancel", Color(0x22FFFFFF), Modifier.weight(1f),
                onClick = onCancel)
            // The warned wording takes precedence over the real-money label.
            val confirmLabel = when {
                warned -> if (hinglish) "Haan, phir bhi karo" else "Yes, do it anyway"
                real -> "Confirm (real money)"
                else -> "Confirm"
            }
            // While warned, the button stays dimmed until the 2s arming completes.
            val confirmBg = when {
                warned -> if (armed) CallAmber
                else CallAmber.copy(alpha = 0.35f)
                else -> CallGreen
            }
            // Taps before arming are dropped rather than queued. When warned is false, armed
            // starts true, so confirm works at once.
            CallButton(confirmLabel, confirmBg, Modifier.weight(1.4f),
                Color(0xFF04120C)) { if (armed) onConfirm() }
        }
    }
}
