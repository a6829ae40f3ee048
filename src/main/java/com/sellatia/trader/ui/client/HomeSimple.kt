/*
 * Builds three home-screen cards from shared data and caller callbacks. The status card passes
 * plan, subscription, broker and autopilot inputs to HomeSimple.status, then draws its headline
 * and three tone-coloured rows through StatusRow. The explainer card lists HomeSimple.HOW_STEPS
 * through HowStep. The details fold wraps whatever content the caller passes in. Both collapsible
 * cards keep their open flag in rememberSaveable, and a tap on the header flips it, so the chosen
 * state outlives recreation without any caller involvement.
 */
package com.sellatia.trader.ui.client

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.HomeSimple
import com.sellatia.trader.data.StatusTone
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

// ─── Account status — what's in place, what's left to do ─────────────────────

@Composable
fun HomeStatusCard(
    state: ClientState,
    connection: BrokerConnection?,
    autopilotOn: Boolean,
    showActions: Boolean,
    onOpenPlans: () -> Unit,
    onOpenAutopilot: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Missing broker fields reach status as nulls. The terminal flag is true when there is no
    // connection at all, so it is false only when a connection exists but its terminal is not
    // connected.
    val st = HomeSimple.status(
        state.planGate, state.subscription,
        connection?.brokerName, connection?.loginMasked,
        connection == null || connection.terminalConnected,
        autopilotOn,
    )
    // The card's look comes from the caller's modifier followed by glass and padding; the 12dp
    // spacing separates the header, the three rows and the optional button row.
    Column(
        modifier.fillMaxWidth().glass(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Green once everything is set up; gold while something is still left to do.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (st.allSet) fxAccent else fxGold))
            // Weight 1f lets the title take the leftover width, which pushes the headline to the
            // right edge.
            Text(
                "Your KAVIX AI", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                color = fxText, modifier = Modifier.weight(1f),
            )
            Text(st.headline, style = KavixType.eyebrow, color = if (st.allSet) fxAccent else fxGold)
        }
        // Each row's colour comes only from its own tone, separate from allSet. A done plan can
        // show green while the header stays gold.
        StatusRow("Plan", st.plan, st.planTone)
        StatusRow("MT5 account", st.mt5, st.mt5Tone)
        StatusRow("Autopilot", st.autopilot, st.autopilotTone)

        // With showActions false, the card shows status only, and the two callbacks are never
        // wired to anything.
        if (showActions) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row in half between the two buttons, whatever their
                // label lengths.
                SecondaryButton("My plan", onOpenPlans, Modifier.weight(1f))
                SecondaryButton("Autopilot", onOpenAutopilot, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun StatusRow(label: String, value: String, tone: StatusTone) {
    // The when has no else branch, so adding a StatusTone constant stops this from compiling until
    // the new tone is given a colour.
    val ink = when (tone) {
        StatusTone.DONE -> fxAccent
        StatusTone.WAITING -> fxGold
        StatusTone.MISSING -> fxFaint
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 26dp badge uses the tone colour at 14% alpha as its background. DONE shows a check
        // mark in that colour, and WAITING and MISSING show a solid 8dp dot instead.
        Box(Modifier.size(26.dp).clip(CircleShape).background(ink.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
            if (tone == StatusTone.DONE) Icon(Icons.Outlined.Check, null, Modifier.size(16.dp), ink)
            else Box(Modifier.size(8.dp).clip(CircleShape).background(ink))
        }
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 12.sp, color = fxMuted)
            // Long values such as a masked login are cut at two lines with an ellipsis, so a row
            // never grows taller than that.
            Text(value, fontSize = 14.5.sp, color = fxText, fontWeight = FontWeight.SemiBold,
                 overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}

// ─── How KAVIX works ─────────────────────────────────────────────────────────

@Composable
fun HowKavixWorksCard(modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(20.dp)
    // Open by default; the open/closed choice survives recreation.
    var open by rememberSaveable { mutableStateOf(true) }
    // animateContentSize sits before padding, so the card's height animates when the steps appear
    // or disappear.
    Column(
        modifier.fillMaxWidth().glass(20.dp).animateContentSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The whole header row is the tap target, and pressable uses the same 20dp shape as the
        // card.
        Row(
            Modifier.fillMaxWidth().pressable(shape) { open = !open },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("How KAVIX AI works", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                 color = fxText, modifier = Modifier.weight(1f))
            Icon(
                if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                if (open) "Hide" else "Show",
                Modifier.size(20.dp), fxMuted,
            )
        }
        if (open) {
            // Each entry is destructured into a heading and a body. Numbering starts at 1, and
            // only the final index gets last = true. For example, index 2 of a three-entry list
            // shows "3" and no connector.
            HomeSimple.HOW_STEPS.forEachIndexed { i, (head, body) ->
                HowStep(i + 1, head, body, last = i == HomeSimple.HOW_STEPS.lastIndex)
            }
        }
    }
}

@Composable
private fun HowStep(n: Int, title: String, body: String, last: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(26.dp).clip(CircleShape).background(fxAccent),
                contentAlignment = Alignment.Center,
            ) {
                Text(n.toString(), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Brand.Ink)
            }
            // The 2dp by 26dp vertical line links one step's badge to the next. The last step
            // skips it so nothing trails below the list.
            if (!last) Box(Modifier.padding(top = 4.dp).size(width = 2.dp, height = 26.dp).background(fxBorder))
        }
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, color = fxText)
            Text(body, fontSize = 13.sp, color = fxMuted, lineHeight = 18.sp)
        }
    }
}

// ─── Account details — collapsible for experienced traders, closed by default ─

@Composable
fun AccountDetailsFold(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Unlike the explainer card, this fold starts closed. Its flag is also saved, so it stays open
    // after recreation once opened.
    var open by rememberSaveable { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    // The outer column animates its size, so revealing or hiding the caller's content changes
    // height smoothly.
    Column(modifier.fillMaxWidth().animateContentSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header card toggles the details shown below it.
        Row(
            Modifier.fillMaxWidth().glass(16.dp).pressable(shape) { open = !open }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Account details", fontSize = 14.5.sp, fontWeight = FontWeight.Bold, color = fxText)
                Text("Equity, margin and broker link \u2014 for experienced traders", fontSize = 12.5.sp, color = fxMuted)
            }
            Icon(
                if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                if (open) "Hide details" else "Show details",
                Modifier.size(20.dp), fxMuted,
            )
        }
        // The content lambda is composed only while the fold is open. When it is closed, its
        // composables leave the composition.
        if (open) {
            content()
        } else {
            Box(Modifier.height(0.dp))
        }
    }
}
