/*
 * Renders two Compose home screens for a trading client, each reading a ClientState and showing
 * account, broker, market-data and AI status as text. ManualTraderTransparencyHome shows a
 * read-only status card and leaves navigation to the caller through onOpenTerminal.
 * KavixEasyHomeStatus derives execution and AI-mode labels, keeps local remembered state for an
 * activation notice, a high-risk warning and a selected strategy profile, and forwards
 * onOpenAutopilot. Both reuse the private KavixCapitalSummary, built from Capital cells, and
 * ModeBanner for labelled status cards. Values that are missing are shown as "Unavailable" rather
 * than hidden.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.KavixType

/**
 * Manual-trading home: every line is derived from the passed state on each recomposition, and the
 * only action is the onOpenTerminal callback.
 */
@Composable
fun ManualTraderTransparencyHome(
    state: ClientState,
    onOpenTerminal: () -> Unit
) {
    // Vertical scroll keeps the lower content reachable when the column is taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Good morning, Boss.",
            color = fxText,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = KavixType.tight
        )
        // This line checks accountState, while the health line below reads state.account, so the
        // two lines can disagree.
        val statusLine = if (state.accountState != null) "Account data is available."
        else "Connect an account to view authoritative status."
        Text(statusLine, color = fxMuted, fontSize = 16.sp)
        // Fixed text; the banner does not read any state.
        ModeBanner("READ-ONLY", "Manual terminal access. No AI execution permission is shown as active.")
        FxCard(border = fxGold.copy(alpha = 0.6f)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Shown as "Not verified" whatever the broker connections hold.
                Text("Broker · Not verified", color = fxGold, fontWeight = FontWeight.Bold)
                Text(
                    "Market data · " + (if (state.feedLive) "Live" else "Unavailable or stale"),
                    color = fxMuted
                )
                // When state.account is null the elvis fallback yields "Unavailable".
                val status = state.account?.status ?: "Unavailable"
                Text("Account health · $status", color = fxMuted)
            }
        }
        Button(
            onClick = onOpenTerminal,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = fxGold,
                contentColor = Color.Black
            )
        ) {
            Text("OPEN TRADING TERMINAL", fontWeight = FontWeight.Black)
        }

        KavixCapitalSummary(state)
        Text(
            "Opening the terminal does not place an order. Every order requires a separate verified confirmation.",
            color = fxMuted,
            fontSize = 13.sp
        )
    }
}

/**
 * Status home for the AI flow; showFailedActivationInitially only seeds the remembered notice flag
 * on first composition, because remember has no key and later changes to the argument are ignored.
 */
@Composable
fun KavixEasyHomeStatus(
    state: ClientState,
    onOpenAutopilot: () -> Unit,
    showFailedActivationInitially: Boolean = false
) {
    val autopilot = state.autopilot
    val agent = autopilot?.agent
    // Only the first broker connection counts; with an empty list this is null and
    // activationAvailable is false.
    val pairedAccount = state.brokerConnections.firstOrNull()
    // Activation is offered only when the paired account reports automatic execution as authorized.
    val activationAvailable = pairedAccount?.kavixExecutionCapability == "AUTO_AUTHORIZED"
    // Worked cases: autopilot null gives agent null and "NOT AUTHORIZED"; an agent with isRunning
    // false gives "PAUSED".
    val aiMode = when {
        agent != null && agent.isRunning -> "ACTIVE"
        agent == null -> "NOT AUTHORIZED"
        else -> "PAUSED"
    }
    // "SIMULATED" needs an account whose environment is not "LIVE", e.g. "DEMO"; a null account or
    // a "LIVE" one gives "READ-ONLY".
    val execution = if (state.account != null && state.account?.environment != "LIVE") "SIMULATED" else "READ-ONLY"
    var activationEvidence by remember { mutableStateOf(showFailedActivationInitially) }
    var highRiskWarning by remember { mutableStateOf(false) }
    // Starts on the first profile; kavixStrategyProfiles must be non-empty or first() throws
    // NoSuchElementException.
    var profile by remember { mutableStateOf(kavixStrategyProfiles.first()) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Good morning, Boss.",
            color = fxText,
            fontSize = 29.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = KavixType.tight
        )
        // The connect prompt appears only when both accountState and autopilot are null; either
        // one alone is enough for the "available" text.
        Text(
            if (state.accountState == null && state.autopilot == null) "Connect an account to view authoritative status."
            else "Authoritative account status is available.",
            color = fxMuted
        )
        // Same first connection as pairedAccount; with no connection the status reads
        // "Disconnected".
        val connection = state.brokerConnections.firstOrNull()
        val status = connection?.status ?: "Disconnected"

        ModeBanner(
            execution,
            "AI Mode · " + aiMode + "   Broker · " + status + "   Market data · " + (if (state.feedLive) "Live" else "Unavailable")
        )

        Text("PAIRED MT5 ACCOUNT", color = fxMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // take(1) passes at most the one paired connection used above, or an empty list.
        BrokerConnectionPanel(state.brokerConnections.take(1))

        // The click only sets activationEvidence, which reveals the card below; the button is
        // disabled unless activationAvailable is true.
        Button(
            onClick = { activationEvidence = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = activationAvailable,
            colors = ButtonDefaults.buttonColors(
                containerColor = fxGold,
                contentColor = Color.Black
            )
        ) {
            Text(if (activationAvailable) "ACTIVATE AI" else "ACTIVATE AI — UNAVAILABLE", fontWeight = FontWeight.Black)
        }
        // Once set, nothing in this composable resets the flag, so the card stays until the
        // composable leaves composition.
        if (activationEvidence) {
            FxCard(border = fxGold.copy(alpha = 0.6f)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("AI activation not completed", color = fxGold, fontWeight = FontWeight.Bold)
                    Text("No AI execution permission is active.", color = fxMuted, fontSize = 13.sp)
                }
            }
        }

        Text("KAVIX SIMULATED WALLET", color = fxMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        KavixCapitalSummary(state)

        Text("AI STRATEGY PROFILE", color = fxMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // A profile with a null warning becomes the selection; tapping any profile that has a
        // warning leaves the selection unchanged and only raises highRiskWarning.
        kavixStrategyProfiles.forEach { item ->
            OutlinedButton(
                onClick = { if (item.warning == null) profile = item else highRiskWarning = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = fxText)
            ) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                    Text(item.name, fontWeight = FontWeight.Black)
                    Text("Up to ${item.maximumRiskPct}% risk per trade · ${item.description}", color = fxMuted, fontSize = 13.sp)
                }
            }
        }
        if (highRiskWarning) {
            // Precondition: the last profile must carry a non-null warning, since !! throws
            // otherwise; its text is shown whichever warned profile was tapped.
            val warning = kavixStrategyProfiles.last().warning!!
            ModeBanner("HIGH-RISK CONFIRMATION REQUIRED", warning)
        }
        // Names the current selection, which only ever holds a profile without a warning.
        Text(
            "Showing ${profile.name}. This only changes what you see — your risk limits and trading stay the same.",
            color = fxMuted,
            fontSize = 13.sp
        )

        OutlinedButton(onClick = onOpenAutopilot, modifier = Modifier.fillMaxWidth()) {
            Text("OPEN AI AUTOPILOT", fontWeight = FontWeight.Bold)
        }
    }

}

/**
 * Reads accountState only; when it is null each cell falls back to "Unavailable" through Capital.
 */
@Composable
private fun KavixCapitalSummary(state: ClientState) {
    val account = state.accountState
    FxCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text("CAPITAL SUMMARY", color = fxMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Capital("Balance", account?.balance)
                Capital("Equity", account?.equity)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Capital("Available", account?.availableBalance)
                // openPositions is turned into text; a null account state gives null and the
                // Capital fallback.
                Capital("Open positions", account?.openPositions?.toString())
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Not supplied by the account state; always shown as unavailable.
                Capital("Today’s P&L", "Unavailable")
                Capital("Safety limit left", "Unavailable")
            }
        }
    }
}

/**
 * One labelled value; a null value renders as "Unavailable", so callers can pass missing fields
 * directly.
 */
@Composable
private fun Capital(label: String, value: String?) {
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = fxMuted, fontSize = 13.sp)
        Text(value ?: "Unavailable", color = fxText, fontWeight = FontWeight.Bold)
    }
}

/**
 * Gold-bordered card with the mode in bold above a muted detail line.
 */
@Composable
private fun ModeBanner(mode: String, detail: String) {
    FxCard(border = fxGold.copy(alpha = 0.55f)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(mode, color = fxGold, fontWeight = FontWeight.Black)
            Text(detail, color = fxMuted, fontSize = 13.sp)
        }
    }
}
