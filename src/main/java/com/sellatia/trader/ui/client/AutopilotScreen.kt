/*
 * Renders the autopilot screen from a `ClientState`, sending every user action back through the
 * callbacks it receives rather than changing any state itself. `AutopilotScreen` asks for a
 * refresh once, then either shows a placeholder when `state.autopilot` is null or builds the
 * status card, the control buttons and the event log. The headline status combines the agent's own
 * flags with the `aiMode` that `deriveAiUiTruth` returns for the first broker connection and the
 * agent status. The private setup card and event-row composables only format the values handed to
 * them; the setup card also opens a fixed web page through the platform URI handler.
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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AutopilotEvent
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.EmptyState
import com.sellatia.trader.ui.KeyValueRow
import com.sellatia.trader.ui.NoticeBanner
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.SectionTitle
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/**
 * AI Autopilot screen: setup guide, agent status and switch, controls, and the log of what
 * the agent did.
 */
@Composable
fun AutopilotScreen(
    state: ClientState,
    onRefresh: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onRunNow: () -> Unit,
    onHalt: () -> Unit,
    onResume: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the constant `Unit`, so `onRefresh` runs once when the screen enters composition
    // and not on each recomposition; later state updates redraw without fetching again.
    LaunchedEffect(Unit) { onRefresh() }
    val snapshot = state.autopilot
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── Setup guide ───────────────────────────────────────────────────────────
        AutopilotSetupCard(active = snapshot?.agent?.isRunning == true)

        // Without a snapshot, the switch and buttons are left out entirely. A non-null
        // `autopilotUnavailable` reason shows a banner, and a null reason shows the loading text.
        // The `return` leaves the composable early, so the status card, controls and event log are
        // not drawn either.
        if (snapshot == null) {
            SectionTitle("AI AUTOPILOT")
            state.autopilotUnavailable?.let { reason ->
                NoticeBanner("Autopilot status unavailable", reason, fxGold)
                Text(
                    "The switch is hidden rather than shown in a position that might be wrong.",
                    color = fxMuted, fontSize = 13.sp,
                )
            } ?: Text("Reading the agent…", color = fxMuted, fontSize = 13.sp)
            return
        }
        val agent = snapshot.agent
        // Only the first broker connection is passed, and it is null when the list is empty.
        // `active` depends solely on `aiMode` being exactly "ACTIVE", not on `agent.isRunning`.
        val aiTruth = deriveAiUiTruth(
            state.brokerConnections.firstOrNull(),
            agent.status,
        )
        val active = aiTruth.aiMode == "ACTIVE"

        SectionTitle("AI AUTOPILOT")
        FxCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Branch order sets priority: halted beats paused, paused beats active,
                        // and a running agent that is not active reads NOT AUTHORIZED. For
                        // example, `isHalted` false, `pausedOnObjective` false and `isRunning`
                        // true with `aiMode` not "ACTIVE" gives NOT AUTHORIZED.
                        val statusLabel = when {
                            agent.isHalted -> "HALTED"
                            agent.pausedOnObjective -> "PAUSED — OBJECTIVE REACHED"
                            active -> "RUNNING"
                            agent.isRunning -> "NOT AUTHORIZED"
                            else -> "OFF"
                        }
                        // Only halted (bear colour) and active (bull colour) get a tone; paused,
                        // not authorized and off all use the plain text colour.
                        Text(
                            statusLabel,
                            color = when {
                                agent.isHalted -> fxBear
                                active -> fxBull
                                else -> fxText
                            },
                            fontSize = 17.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = KavixType.snug,
                        )
                        // The branches follow the same order as the label above so the two lines
                        // always agree. A halt with a null `haltReason` falls back to "Stopped.".
                        Text(
                            when {
                                agent.isHalted -> agent.haltReason ?: "Stopped."
                                agent.pausedOnObjective -> "Your objective for this window is met. " +
                                    "Nothing new will be opened until it rolls over."
                                active -> "Autopilot is on and allowed to trade. Every step " +
                                    "it takes appears in Activity."
                                agent.isRunning -> "The agent state conflicts with account " +
                                    "connectivity or execution authorization, so activation is blocked."
                                else -> "KAVIX will analyse but place nothing until you switch this on."
                            },
                            color = fxMuted, fontSize = 13.sp,
                        )
                    }
                    // The switch reflects `agent.isRunning`, not `active`, so it can sit on while
                    // the label says NOT AUTHORIZED. It holds no local state and moves only when a
                    // new snapshot arrives after `onToggle`. It is disabled while busy or halted.
                    Switch(
                        checked = agent.isRunning,
                        enabled = !state.busy && !agent.isHalted,
                        onCheckedChange = onToggle,
                        colors = SwitchDefaults.colors(checkedTrackColor = fxAccent),
                    )
                }

                // An empty watchlist joins to an empty string, which `ifBlank` turns into a dash.
                KeyValueRow("Watching", agent.watchlist.joinToString(", ").ifBlank { "—" })
                // Numbers are printed as received, not computed here: `freeSlots` 2,
                // `maxConcurrentPositions` 3 and `openPositions` 1 give "2 of 3   (1 open)".
                KeyValueRow(
                    "Free slots",
                    "${snapshot.freeSlots} of ${agent.maxConcurrentPositions}   " +
                        "(${snapshot.openPositions} open)",
                )
                // Optional rows appear only when their value is non-null; underscores in the pack
                // code become spaces.
                snapshot.packageCode?.let { KeyValueRow("Risk pack", it.replace('_', ' ')) }
                snapshot.minConfidence?.let { KeyValueRow("Takes setups above", "$it% confidence") }
                // For a timestamp in yyyy-MM-ddTHH:mm:ss form, `take(19)` keeps it to the second
                // and drops any fraction or zone, and the T becomes a space.
                agent.lastRunAt?.let { KeyValueRow("Last pass", it.take(19).replace('T', ' ')) }

                Text(
                    "Every entry still goes through the risk manager and is placed against a risk " +
                        "decision. The agent cannot trade outside the pack's limits.",
                    color = fxMuted, fontSize = 13.sp,
                )
            }
        }

        // ── Controls ──────────────────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Stays visible but is disabled unless the agent is running and no request is in
            // flight.
            OutlinedButton(
                onClick = onRunNow,
                enabled = !state.busy && agent.isRunning,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Run a pass now") }
            // Resume replaces Stop while halted, but it is disabled when `haltedBy` is "ADMIN".
            // The banner below explains that case.
            if (agent.isHalted) {
                Button(
                    onClick = onResume,
                    enabled = !state.busy && agent.haltedBy != "ADMIN",
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = fxAccent),
                ) { Text("Resume") }
            } else {
                // Stop is enabled whenever not busy, even when the agent is off.
                Button(
                    onClick = onHalt,
                    enabled = !state.busy,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = fxBear),
                ) { Text("Stop now") }
            }
        }
        // Shown only for an admin halt, matching the disabled Resume button above.
        if (agent.isHalted && agent.haltedBy == "ADMIN") {
            NoticeBanner(
                "Halted by your broker",
                agent.haltReason
                    ?: "The desk stopped this agent. Contact your broker to have it cleared.",
                fxGold,
            )
        }

        // ── What it did ───────────────────────────────────────────────────────────
        SectionTitle("WHAT THE AI DID")
        // Events come from `state.autopilotEvents`, not from the snapshot. They are drawn in list
        // order inside the scrolling `Column`, so every row is composed at once rather than
        // lazily.
        if (state.autopilotEvents.isEmpty()) {
            EmptyState(
                "Nothing yet",
                "Once the agent runs a pass, everything it looked at — taken or refused — appears here.",
            )
        } else {
            state.autopilotEvents.forEach { AutopilotEventRow(it) }
        }
    }
}

/** Web page with the full setup walkthrough. */
private const val AUTOPILOT_SETUP_URL = "https://portal.example/autopilot/setup"

/**
 * Each pair is title to hint. The shown step number comes from list position, so reordering
 * entries renumbers them.
 */
private val SETUP_STEPS = listOf(
    "Connect MT5" to "Pick your broker and enter your login number.",
    "Risk settings" to "One tap: Careful, Balanced or Active. Change any number later.",
    "Accept" to "Allow KAVIX AI to trade inside your limits.",
    "Activate" to "KAVIX runs its safety checks and starts trading.",
)

/**
 * The in-app Autopilot setup walkthrough: the numbered steps plus a button that opens the
 * full guide in the browser.
 */
@Composable
private fun AutopilotSetupCard(active: Boolean) {
    // Read from the composition local during composition and used later inside the click lambda.
    val openWebsite = LocalUriHandler.current
    FxCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The caller passes `snapshot?.agent?.isRunning == true`, so a running but
            // unauthorized agent still reads "set up" here.
            Text(
                text = if (active) "Autopilot is set up" else "Start Autopilot in 4 easy steps",
                color = fxText,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = KavixType.snug,
            )
            // Destructures each pair and shows `index + 1` so numbering starts at 1.
            SETUP_STEPS.forEachIndexed { index, (title, hint) ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "${index + 1}", color = fxAccent, fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Column {
                        Text(title, color = fxText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(hint, color = fxMuted, fontSize = 13.sp)
                    }
                }
            }
            // Both labels open the same page; only the text changes with `active`.
            Button(
                onClick = { openWebsite.openUri(AUTOPILOT_SETUP_URL) },
                enabled = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = fxAccent),
            ) { Text(if (active) "Open the setup guide" else "Start setup") }
            Text(
                "Need help? Ask KAVIX AI: \"How do I set up Autopilot?\"",
                color = fxMuted, fontSize = 13.sp,
            )
        }
    }
}

/**
 * Draws one event as a card with a coloured type pill, a trimmed timestamp and the detail text.
 */
@Composable
private fun AutopilotEventRow(event: AutopilotEvent) {
    // Maps known type strings to colours; any unrecognised type falls through to the muted tone
    // rather than failing.
    val tone = when (event.type) {
        "ENTRY_PLACED" -> fxBull
        "ENTRY_BLOCKED" -> fxBear
        "POSITION_CLOSED" -> fxAccent
        "PROTECTION_MOVED" -> fxAccent
        "OBJECTIVE_REACHED" -> fxGold
        "AGENT_HALTED" -> fxBear
        else -> fxMuted
    }
    FxCard {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The raw type is displayed with underscores turned into spaces, e.g.
                // ENTRY_BLOCKED becomes "ENTRY BLOCKED".
                Pill(event.type.replace('_', ' '), tone)
                // Trimmed the same way as "Last pass": first 19 characters, with T replaced by a
                // space.
                Text(
                    event.createdAt.take(19).replace('T', ' '),
                    color = fxMuted, fontSize = 13.sp,
                )
            }
            // The detail is shown unformatted, as received.
            Text(event.detail, color = fxText, fontSize = 13.sp)
        }
    }
}
