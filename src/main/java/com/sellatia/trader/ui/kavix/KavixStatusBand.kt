/*
 * Draws a full-width status band from a KavixStatusView. The top row pairs a tinted status label,
 * an optional mode chip and a one-line account summary with a stop button. A connection warning
 * follows while the view is not connected, then the step rail with five fixed captions and a
 * closing rule. The composable only reads the view and forwards taps to onEmergencyStop, and
 * buildAccountLine turns the account fields into the summary text.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.KavixStatus
import com.sellatia.trader.data.KavixStatusView
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

/**
 * The status band: connection state + the left→right state rail.
 * Emergency stop + mode chip live here.
 */
@Composable
fun KavixStatusBand(
    view: KavixStatusView,
    // The current mode label & whether it's a real account.
    modeChip: Pair<String, Boolean>?,
    onEmergencyStop: () -> Unit,
) {
    val halted = view.status.isHalted
    // Order sets precedence: halted is tested first, so a status that is both halted and acting
    // gets the bear tint, and SETUP_REQUIRED gets warn only when neither flag is set.
    val stateTint = when {
        halted -> K.bear
        view.status.isActing -> K.bull
        view.status == KavixStatus.SETUP_REQUIRED -> K.warn
        else -> K.accent
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(K.raised)
            .padding(horizontal = KDim.gutter, vertical = 10.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    KDot(stateTint)
                    Text(view.status.label, color = stateTint, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                    // A real account is drawn in bear ink on bearWash, and any other account in
                    // paper colours; a null chip adds nothing to the row.
                    modeChip?.let { (label, isReal) ->
                        KChip(label,
                            if (isReal) K.bear else K.paperInk,
                            if (isReal) K.bearWash else K.paperWash)
                    }
                }
                Spacer(Modifier.height(3.dp))
                // One tight tabular line — account identity + freshness.
                Text(
                    text = buildAccountLine(view),
                    color = K.inkDim,
                    fontSize = 12.sp,
                    fontFamily = interFamily,
                    style = KavixType.tabular,
                )
            }
            // Emergency stop.
            Box(
                Modifier
                    .background(K.bear, RoundedCornerShape(4.dp))
                    .clickable { onEmergencyStop() }
                    .padding(horizontal = 11.dp, vertical = 5.dp)
            ) {
                // Only the label reacts to halting, so the box stays clickable and onEmergencyStop
                // can still fire while the status is halted.
                Text(if (halted) "STOPPED" else "STOP",
                    color = K.ground, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            }
        }

        // Connection headline, shown only while not connected
        if (view.connectionState != "CONNECTED") {
            // Without a headline nothing appears even when disconnected, and the action text is
            // only shown next to a headline.
            view.connectionHeadline?.let {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KChip(it, K.warn, K.warnWash)
                    view.connectionAction?.let { act -> Text(act, color = K.inkFaint, fontSize = 12.sp) }
                }
            }
        }

        Spacer(Modifier.height(9.dp))
        KStateRail(step = view.status.step, halted = halted)
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // These captions are fixed and do not follow view.status.step; only the rail above
            // reflects the current step.
            listOf("SETUP", "CONNECT", "MONITOR", "PLAN", "ACTIVE").forEach {
                Text(it, color = K.inkDim, fontSize = 12.sp, letterSpacing = 0.4.sp)
            }
        }
    }
    // The rule sits outside the Column, so it is drawn below the raised, padded background rather
    // than inside it.
    KRule()
}

/**
 * With no connection it returns the fixed notice; otherwise the non-null fields are joined with "
 * · " in this order: uppercased kind, masked login, server, age. For example, kind "demo", no
 * server and an age of 42.7 give "DEMO · <login> · 42s ago", because toInt drops the fraction. If
 * every field is null, the line is empty.
 */
private fun buildAccountLine(view: KavixStatusView): String {
    if (!view.hasConnection) return "NO ACCOUNT PAIRED"
    val parts = mutableListOf<String>()
    view.accountKind?.uppercase()?.let { parts += it }
    view.loginMasked?.let { parts += it }
    view.serverName?.let { parts += it }
    view.evidenceAgeSeconds?.let { parts += "${it.toInt()}s ago" }
    return parts.joinToString(" · ")
}
