package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.core.Cash
import com.sellatia.trader.data.KavixStatus
import com.sellatia.trader.data.KavixStatusView

@Composable
private fun Metric(
    label: String,
    raw: String?,
    currency: String?,
    modifier: Modifier = Modifier,
    signed: Boolean = false,
    money: Boolean = true,
) {
    Column(modifier.background(k.panel).padding(horizontal = 12.dp, vertical = 9.dp)) {
        KLabel(label)
        Spacer(Modifier.height(3.dp))
        val v = raw?.toDoubleOrNull()
        when {
            raw == null -> Text("unavailable", color = k.inkDim, fontSize = 12.5.sp)
            // Non-numeric text is shown unchanged instead of as unavailable.
            v == null -> KFigure(raw, 15)
            money -> {
                // Only positive values get "+"; negatives already carry the formatter's minus.
                val sign = if (signed && v > 0) "+" else ""
                val text = "$sign" + (currency?.let { fmtMoney(v, it) } ?: fmtNumber(v))
                val colour = when {
                    !signed -> k.ink
                    v > 0 -> k.bull
                    v < 0 -> k.bear
                    else -> k.ink
                }
                KFigure(text, 15, colour = colour)
            }
            else -> KFigure(raw, 15)
        }
    }
}

/** What KAVIX is doing right now, in one plain sentence. */
private fun currentAction(state: ClientState, view: KavixStatusView): String {
    val scan = state.brokerAiScan
    val eligible = scan?.universe?.counts?.eligible
    // Order matters: connection, stop and pause are checked before the scan, so an old scan never
    // describes a stopped or paused account.
    return when {
        !view.hasConnection -> "Waiting for an MT5 account. Nothing is being watched yet."
        view.status == KavixStatus.EMERGENCY_STOPPED ->
            "Stopped. KAVIX will not read or act until you resume it."
        view.status == KavixStatus.PAUSED ->
            "Paused. Existing positions stay as they are; nothing new is opened."
        scan == null -> view.status.plain
        // A PLANS verdict with an empty plan list falls through to the status text.
        scan.verdict == "PLANS" && scan.plans.isNotEmpty() ->
            "Watching ${eligible ?: 0} instruments. ${scan.plans.size} plan${if (scan.plans.size == 1) "" else "s"} ready for your review."
        scan.verdict == "NO_TRADE" ->
            "Watching ${eligible ?: 0} instruments. No setup meets your rules right now."
        scan.verdict == "NO_FRESH_BROKER_DATA" ->
            "Your terminal's prices are too old to act on. KAVIX is waiting rather than guessing."
        scan.verdict == "BRIDGE_UNHEALTHY" ->
            "The bridge is not healthy, so KAVIX refused to analyse anything."
        else -> view.status.plain
    }
}

private fun modeChipFor(view: KavixStatusView): Pair<String, Boolean>? {
    // Null means no mode chip; the Boolean marks real money.
    if (!view.hasConnection) return null
    return when (view.status) {
        KavixStatus.PAPER_ACTIVE -> "PAPER" to false
        KavixStatus.LIVE_ACTIVE -> "REAL" to true
        // Any other state is shown as analysis, flagged when the account uses real money.
        else -> if (view.isRealMoney) "REAL · ANALYSIS" to true else "ANALYSIS" to false
    }
}

fun fmtNumber(v: Double): String {
    val sign = if (v < 0) "−" else ""
    // Formats the absolute value and prepends U+2212 so the US pattern never emits its own hyphen;
    // -1234.5 gives "−1,234.50".
    return sign + String.format(java.util.Locale.US, "%,.2f", kotlin.math.abs(v))
}

/**
 * Swaps the first hyphen for U+2212 so money matches fmtNumber's minus sign.
 */
fun fmtMoney(v: Double, currency: String): String =
    Cash.format(v, currency).replaceFirst('-', '−')
