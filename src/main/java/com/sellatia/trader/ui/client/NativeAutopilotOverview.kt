/*
 * Renders the autopilot onboarding screen as a scrolling column with a readiness card, a four-step
 * accordion and a button that opens setup in the browser. It takes the first broker connection and
 * the agent status from the client state and passes them to deriveAiUiTruth. The result drives the
 * mode label, the progress bar, which step starts open, whether the connect button is shown and
 * the execution line. The only local state is the index of the open step.
 */
package com.sellatia.trader.ui.client

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBackground
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

@Composable
fun NativeAutopilotOverview(state: ClientState, onConnect: () -> Unit) {
    val context = LocalContext.current
    // Only the first broker connection is used; with none, connection is null and the screen
    // treats the account as not linked.
    val connection = state.brokerConnections.firstOrNull()
    val agentStatus = state.autopilot?.agent?.status
    val truth = deriveAiUiTruth(connection, agentStatus)
    // Doubles as the number of filled progress segments and the step opened first: 0 when not
    // linked, 1 (the plan step) when linked.
    val stepIndex = if (truth.accountConnected) 1 else 0
    // Keyed on the connection id, so linking or changing the first connection resets the open step
    // to the new stepIndex. A value of -1 means every step is collapsed.
    var expanded by remember(connection?.id) { mutableStateOf(stepIndex) }
    // titles, subtitles and details are parallel lists read by the same index, so all three must
    // keep four entries to match repeat(4) below.
    val titles = listOf("Connect your account", "Shape your trading plan", "Review & accept", "Ready for autopilot")
    val subtitles = listOf("Your broker. Your MT5 account.", "Plan, capital and risk limits", "Your account-specific permissions", "Server checks before activation")
    val details = listOf(
        connection?.let { "${it.brokerName} / ${it.loginMasked} / ${it.status}" } ?: "Link MT5 to bring your account into NOVARA.",
        "Choose your plan and confirm capital and risk limits in secure setup.",
        "Read the full current terms before accepting automatic trading for this account.",
        "Activation is available only after the server confirms your authorization and safety checks."
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text("AUTOMATE WITH CONTROL", color = fxAccent, style = KavixType.eyebrow)
        Text("Your trading\nco-pilot.", color = fxText, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.tight, lineHeight = 38.sp)
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(Brush.linearGradient(listOf(fxAccent.copy(alpha = 0.16f), fxSurfaceAlt))).border(1.dp, fxAccent.copy(alpha = 0.25f), RoundedCornerShape(26.dp)).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("ACCOUNT READINESS", color = fxMuted, style = KavixType.eyebrow)
            // Underscores in the mode become spaces for display, so a value like A_B shows as "A
            // B".
            Text(truth.aiMode.replace('_', ' '), color = fxText, fontSize = 23.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.tight)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Segment i is filled when i < stepIndex, so the bar shows 0 of 4 before linking
                // and 1 of 4 after.
                repeat(4) { i -> Box(Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(5.dp)).background(if (i < stepIndex) fxAccent else fxBorder)) }
            }
            Text((if (truth.accountConnected) "Account linked" else "Start with your MT5 account") + " / 4 setup steps", color = fxMuted, fontSize = 13.sp)
        }

        // Only the step whose index equals expanded is drawn open, so at most one is open at a
        // time.
        titles.forEachIndexed { index, title ->
            val open = expanded == index
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(fxSurfaceAlt).border(1.dp, if (open) fxAccent.copy(alpha = 0.5f) else fxBorder, RoundedCornerShape(22.dp)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth().clickable { expanded = if (open) -1 else index },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(if (open) fxAccent.copy(alpha = 0.14f) else fxBackground), contentAlignment = Alignment.Center) {
                        // Pads the number by prepending a zero, giving 01 to 04; this only works
                        // for single-digit positions.
                        Text("0${index + 1}", color = if (open) fxAccent else fxMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(title, color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(subtitles[index], color = fxMuted, fontSize = 12.sp)
                    }
                    Text(if (open) "-" else "+", color = fxAccent, fontSize = 22.sp)
                }
                if (open) {
                    Text(details[index], color = fxMuted, fontSize = 13.sp, lineHeight = 20.sp)
                    // The connect action appears only inside the open first step, and only while
                    // no account is linked.
                    if (index == 0 && !truth.accountConnected) {
                        Button(onConnect, modifier = Modifier.fillMaxWidth()) {
                            Text("Connect MT5 account", fontWeight = FontWeight.Bold)
                        }
                    }
                    // The last step also shows the execution capability from the derived state.
                    if (index == 3) {
                        Text("Execution: " + truth.executionCapability, color = fxGold, fontSize = 13.sp)
                    }
                }
            }
        }

        Button(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/autopilot/setup"))) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("Set up in browser", fontWeight = FontWeight.ExtraBold)
        }
        Text(
            "Opens your secure NOVARA portal. Full terms and account permissions are reviewed there.",
            color = fxMuted, fontSize = 12.sp, lineHeight = 17.sp
        )
    }
}
