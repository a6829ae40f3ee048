package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ManualTicket
import com.sellatia.trader.data.RiskDecision
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

// ─── Card atoms ─────────────────────────────────────────────────────────────

@Composable
private fun Card(content: @Composable () -> Unit) {
    val c = mt5
    Column(Modifier.fillMaxWidth().background(c.surface).padding(12.dp)) { content() }
}

@Composable
private fun CardTitle(text: String) {
    Text(text, color = mt5.text, fontSize = 15.sp,
        fontFamily = interFamily, fontWeight = FontWeight.Bold)
}

@Composable
private fun Strong(text: String) {
    Text(text, color = mt5.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun Hint(text: String) {
    Text(text, color = mt5.faint, fontSize = 13.sp, lineHeight = 18.sp)
}

@Composable
private fun Caption(text: String) {
    Text(text, color = mt5.dim, fontSize = 11.5.sp)
}

/**
 * Each pair's Boolean picks the warning colour when true and the bull colour when false.
 */
@Composable
private fun Verdict(lines: List<Pair<String, Boolean>>) {
    val c = mt5
    Column(Modifier.fillMaxWidth().background(c.surfaceAlt).padding(10.dp)) {
        lines.forEach { (text, warn) ->
            Text(text, color = if (warn) c.warning else c.bull,
                fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                modifier = Modifier.padding(vertical = 1.dp))
        }
    }
}

@Composable
private fun Toggle(label: String, hot: Boolean, onClick: () -> Unit) {
    val c = mt5
    Box(Modifier.clip(RoundedCornerShape(6.dp))
        .background(if (hot) c.accentFill else c.surfaceAlt)
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center) {
        Text(label, color = if (hot) c.onAccentFill else c.text, fontSize = 13.sp,
            fontFamily = interFamily, fontWeight = if (hot) FontWeight.Bold else FontWeight.SemiBold)
    }
}

@Composable
private fun RowScope.SideToggle(side: String, take: Boolean, onClick: () -> Unit) {
    val c = mt5
    // Only the exact string "buy" counts as the long side; any other value renders as SELL /
    // SHORT.
    val base = if (side == "buy") c.bull else c.bear
    val tint = if (take) base else c.dim          // muted when unselected
    val active = c.accent.copy(alpha = 0.07f)      // faint tint when selected
    // Weight 1 lets the two side toggles split the row evenly.
    Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
        .background(if (take) active else c.surface)
        .border(if (take) 1.dp else 0.dp, base, RoundedCornerShape(10.dp))
        .clickable(onClick = onClick).padding(vertical = 13.dp),
        contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(tint))
            Spacer(Modifier.width(7.dp))
            Text(if (side == "buy") "BUY / LONG" else "SELL / SHORT", color = tint,
                fontSize = 13.5.sp, fontFamily = interFamily, fontWeight = FontWeight.Bold)
        }
    }
}

// ─── Gates & verdict ────────────────────────────────────────────────────────

private data class TicketGates(
    val risk: RiskSettings, val account: Account, val todayPnl: Double, val qty: Double, val price: Double,
    /** The caller's resting SL, parsed. */
    val stopLoss: Double,
)

/**
 * Shows the priced ticket, the risk decision and the confirm and cancel actions. Confirm is
 * enabled only for a placeable decision while not busy.
 */
@Composable
private fun Mt5TicketVerdict(
    ticket: ManualTicket,
    decision: RiskDecision?,
    busy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val c = mt5
    Column(Modifier.fillMaxWidth().background(c.surface).padding(14.dp)) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the exact string "BUY" gets the bull colour; every other side is drawn as bear.
            Text("${ticket.side} ${ticket.symbol}",
                color = if (ticket.side == "BUY") c.bull else c.bear,
                fontSize = 15.5.sp, fontFamily = interFamily, fontWeight = FontWeight.Bold,
                style = KavixType.tabular)
            Spacer(Modifier.weight(1f))
            // Underscores become spaces, so "REDUCED_SIZE" reads "REDUCED SIZE". With no decision
            // yet the header shows "PRICING…" while busy, otherwise a dash.
            Text(
                decision?.status?.replace('_', ' ') ?: if (busy) "PRICING…" else "—",
                color = when (decision?.status) {
                    "APPROVED" -> c.bull
                    "REDUCED_SIZE" -> c.warning
                    // Only a missing decision is dim; any status not matched above is drawn in the
                    // bear colour.
                    null -> c.dim
                    else -> c.bear
                },
                fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp
            )
        }

        Spacer(Modifier.height(10.dp))

        // Trade lines
        Line("Entry", ticket.entry); Line("Stop loss", ticket.stopLoss); Line("Take profit", ticket.takeProfit)
        Line("Volume requested", "${ticket.volume} lots")
        if (decision != null) {
            // A null approved quantity reads "none" in the bear colour.
            Line("Volume approved",
                decision.approvedQuantity?.let { "$it lots" } ?: "none",
                tint = if (decision.approvedQuantity == null) c.bear else c.accent)
            // In "$$it" the first dollar is literal and the second starts the template, e.g. 42.5
            // becomes "$42.5".
            decision.riskAmount?.let { Line("Risk on this trade", "$$it") }
            decision.riskReward?.let { Line("Reward vs risk", "1 : $it") }

            decision.projection?.let { p ->
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule)); Spacer(Modifier.height(8.dp))
                // The sign is prepended, so netLossAtStop 42.5 shows as "−$42.5".
                Line("If the stop is hit", "−$${p.netLossAtStop}", tint = c.bear)
                Line("If the target is hit", "+$${p.netProfitAtTarget}", tint = c.bull)
                Line("Costs included", "$${p.estimatedCommission} commission, $${p.estimatedSpreadCost} spread")
                // A blank disclosure adds no spacer or text.
                if (p.disclosure.isNotBlank()) { Spacer(Modifier.height(6.dp)); Text(p.disclosure, color = c.faint, fontSize = 13.sp) }
            }

            // A blocking reason replaces the INFO notes. The let yields Unit, so the elvis branch
            // runs only when blockingReason is null.
            decision.blockingReason?.let {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth()
                    .background(c.surfaceAlt).padding(10.dp)) {
                    Text(it.detail, color = c.bear, fontSize = 13.sp)
                }
            } ?: decision.reasons.filter { it.outcome == "INFO" }.take(3).forEach {
                Spacer(Modifier.height(4.dp)); Text(it.detail, color = c.dim, fontSize = 12.5.sp)
            }
        }

        Spacer(Modifier.height(12.dp))

        // Only an APPROVED or REDUCED_SIZE decision can be placed. A null decision (still pricing)
        // and any other status leave the button inert.
        val placeable = decision != null && (decision.status == "APPROVED" || decision.status == "REDUCED_SIZE")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Cancel
            Box(Modifier.weight(1f).background(c.surfaceAlt)
                .clickable(enabled = !busy, onClick = onCancel).padding(vertical = 12.dp),
                contentAlignment = Alignment.Center) {
                Text("Cancel", color = c.dim, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // Place
            Box(Modifier.weight(1f)
                .background(if (placeable && !busy) c.accentFill else c.surfaceAlt)
                .clickable(enabled = placeable && !busy, onClick = onConfirm)
                .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center) {
                Text(
                    when {
                        // Busy wins over the placeable check, so "Working…" shows even when the
                        // ticket could not be placed.
                        busy -> "Working…"
                        !placeable -> "Cannot place"
                        else -> "Place ${decision?.approvedQuantity ?: ""} lots · KAVIX ledger"
                    },
                    color = if (placeable && !busy) c.onAccentFill else c.dim,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Filled by KAVIX's internal engine against KAVIX market data and booked on the KAVIX ledger. " +
            "No order reaches your broker, and nothing here moves real money.",
            color = c.dim, fontSize = 11.sp, lineHeight = 14.sp)
    }
}
