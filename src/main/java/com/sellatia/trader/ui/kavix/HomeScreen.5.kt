package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

// Lays out the steps for pairing a MetaTrader account and the button that starts pairing.
@Composable
private fun PairAccountPanel(onConnect: () -> Unit) {
    KPanel(accent = k.accentDim, wash = k.accentWash) {
        KLabel("Start here", color = k.accent)
        Spacer(Modifier.height(5.dp))
        KBody("Pair your MetaTrader account", size = 16, weight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        KBody(
            "KAVIX reads prices from your own terminal. You keep your password — it is never typed into this app.",
            size = 12, color = k.inkMuted,
        )
        Spacer(Modifier.height(9.dp))
        val steps = listOf(
            "Pick your broker and server",
            "Enter your MT5 account number",
            "We show a one-time pairing code",
            "Open KAVIX Bridge on your Windows PC or VPS",
            "Sign in to MetaTrader yourself, then enter the code",
        )
        steps.forEachIndexed { i, s ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                // The index starts at zero, so steps are numbered 1 to 5. The fixed width and
                // tabular figures keep the step text aligned.
                Text((i + 1).toString(), Modifier.width(16.dp), color = k.accent, fontSize = 12.sp, fontFamily = interFamily, style = KavixType.tabular)
                KBody(s, size = 12, color = k.inkMuted)
            }
        }
        Spacer(Modifier.height(11.dp))
        KButton("Pair account", primary = true, onClick = onConnect)
    }
}

// ── Risk meter ──────────────────────────────────────────────────────────────
@Composable
private fun RiskMeter(level: String, onClick: () -> Unit) {
    // Matching ignores case, so "High" and "HIGH" both give amber. Any other value, including an
    // empty string, falls back to ink.
    val color = when (level.lowercase()) {
        "low" -> k.accent
        "high" -> k.amber
        "extreme" -> k.red
        else -> k.ink
    }
    KPanel(onClick = onClick) {
        KLabel("Risk meter")
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Canvas(Modifier.size(58.dp)) {
                val w = 6.dp.toPx()
                // The grey track starts at 135°, with angles measured clockwise from three
                // o'clock. It sweeps 270°, so the bottom quarter stays open.
                drawArc(Color.White.copy(alpha = 0.10f), 135f, 270f, useCenter = false,
                    style = Stroke(w, cap = StrokeCap.Round), size = Size(size.width, size.height))
                // Fill as a share of the 270° track: low 80 (about 30%), unrecognised 140 (about
                // 52%), high 200 (about 74%), extreme 242 (about 90%), so it never fills the whole
                // track. Keep these levels in step with the color mapping above.
                val sweep = when (level.lowercase()) { "low" -> 80f; "high" -> 200f; "extreme" -> 242f; else -> 140f }
                drawArc(color, 135f, sweep, useCenter = false,
                    style = Stroke(w, cap = StrokeCap.Round), size = Size(size.width, size.height))
            }
            Spacer(Modifier.width(14.dp))
            Column {
                // Shows "low" as "Low" and keeps the rest of the string as given.
                Text(level.replaceFirstChar { it.uppercase() }, color = color, fontSize = 14.sp,
                    fontFamily = interFamily, fontWeight = FontWeight.Bold)
                KMono("No exposure change", k.inkDim, 10)
            }
        }
    }
}

// ── Decay monitor ───────────────────────────────────────────────────────────
@Composable
private fun DecayMonitor(status: String, onClick: () -> Unit) {
    KPanel(onClick = onClick) {
        KLabel("Decay monitor")
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(CircleShape).background(k.accentWash)
                .border(1.dp, k.accentDim, CircleShape).padding(10.dp)) {
                // A null content description marks the icon as decorative for accessibility.
                Icon(Icons.Filled.Shield, null, tint = k.accent, modifier = Modifier.size(16.dp))
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text("Capacity healthy", color = k.ink, fontSize = 13.sp, fontFamily = interFamily, fontWeight = FontWeight.SemiBold)
                // Only this line reflects status; the headline above is fixed text.
                KMono("Below safe strength · $status", k.inkDim, 10)
            }
        }
    }
}
