/*
 * Renders a start-path prompt inside KavixSheet, with two choice cards, a "Later" button and a
 * risk line stacked inside it. The caller supplies three callbacks: the first card forwards its
 * tap to onConnect, the second to onDemo, and onDismiss is handed both to KavixSheet and to the
 * "Later" button. StartPathChoice draws each card, and its primary flag alone decides whether the
 * card takes the accent tint.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.KavixType

/**
 * The start-path choice for a new member: connect a real MetaTrader 5 account, or start with the free demo.
 * Both run on the same KAVIX AI. Connect is highlighted as the primary choice.
 */
@Composable
internal fun StartPathSheet(onConnect: () -> Unit, onDemo: () -> Unit, onDismiss: () -> Unit) {
    KavixSheet(onDismiss) {
        Text(
            "How do you want to start?",
            color = fxText,
            fontSize = 21.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = KavixType.tight,
        )
        Text(
            "Both run on the same KAVIX AI. Start with the free demo and connect your real MT5 whenever you are ready.",
            color = fxMuted,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        )
        // Only this choice passes primary = true, tinting its fill at 14% and border at 60% of
        // fxAccent; the demo keeps the plain surface and border colors.
        StartPathChoice(
            title = "Connect MT5",
            sub = "Your real account · paid plan · 3 simple steps: plan, MT5 login, Autopilot on",
            primary = true,
            onClick = onConnect,
        )
        StartPathChoice(
            title = "Start free demo",
            sub = "KAVIX AI trades a \$10,000 demo for you 24/7 · no card, no broker",
            primary = false,
            onClick = onDemo,
        )
        // "Later" reuses the sheet's own onDismiss, so the caller handles both ways of leaving
        // through a single callback.
        WebButton("Later", false, onClick = onDismiss)
        Text("Trading can lose money. Results are not guaranteed.", color = fxFaint, fontSize = 12.sp)
    }
}

/**
 * Draws one full-width card whose entire area, padding included, is a single tap target that runs
 * onClick.
 */
@Composable
private fun StartPathChoice(title: String, sub: String, primary: Boolean, onClick: () -> Unit) {
    // One shape object is shared by clip and border, so the fill, the tap ripple and the 1dp
    // outline all follow the same 16dp corners.
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters: clip precedes background so the fill is rounded, and clickable
    // precedes padding so taps on the 16dp inset still register.
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape).background(
            if (primary) fxAccent.copy(alpha = 0.14f) else fxSurfaceAlt,
        ).border(1.dp, if (primary) fxAccent.copy(alpha = 0.60f) else fxBorder, shape).clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = fxText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(sub, color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
