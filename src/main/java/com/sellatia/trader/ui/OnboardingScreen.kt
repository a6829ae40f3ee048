/*
 * Renders a scrolling welcome page: a logo and tagline, three feature summaries drawn by the
 * private Feature helper, a risk-disclosure panel fed by Branding, and an acknowledgement toggle
 * above a Continue button. The only state is a local acknowledged flag. Tapping the
 * acknowledgement row flips that flag, which recolours the custom checkbox and enables the button.
 * Control leaves the screen only through the onContinue callback, and only while the flag is true,
 * so the caller decides where to go next.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.R
import com.sellatia.trader.brand.Branding

/** Welcome + risk disclosure; the user must tick the acknowledgement to continue. */
@Composable
fun OnboardingScreen(onContinue: () -> Unit) {
    // Held with remember, so it starts false each time the screen enters composition. Every read
    // below (checkbox colour, tick icon, button enabled) recomposes when it flips.
    var acknowledged by remember { mutableStateOf(false) }

    // Modifier order matters here. background comes before verticalScroll, so it fills the
    // viewport. padding comes after it, so the 24 dp inset belongs to the scrolled content and
    // scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(fxBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Spacer(Modifier.height(28.dp))

        // Logo + wordmark
        Image(
            painter = painterResource(R.drawable.kavix_logo),
            contentDescription = "NORVEL logo",
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(18.dp))
        // The negative letter spacing of -0.8 sp tightens the bold 30 sp wordmark.
        Text("NORVEL", color = fxText, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.8).sp)
        Text("AI Trading. Human Control.", color = fxAccent, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text("Brought to you by NORVEL", color = fxFaint, fontSize = 13.sp)
        Spacer(Modifier.height(28.dp))

        // Each Feature call renders one icon row. The body strings are joined with + only to keep
        // long copy readable in source, and Text wraps them at runtime.
        Feature(
            Icons.Filled.Insights,
            "Six models, one answer",
            "Trend, momentum, mean reversion, breakout, timing and structure each score every pair. " +
                "The assistant tells you what they said and where they disagree."
        )
        Feature(
            Icons.Filled.Shield,
            "Risk decided before entry",
            "Volatility sets the stop, then the position is sized so that stop costs exactly your risk budget. " +
                "Daily loss limits and margin protection are built in, not bolted on."
        )
        Feature(
            Icons.Filled.Speed,
            "Runs itself, explains itself",
            "Turn the autopilot on and it trades your mandate. Ask it anything in plain language and " +
                "it answers from live positions, not a script."
        )

        Spacer(Modifier.height(20.dp))

        // Disclosure box (gold)
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(fxGold.copy(alpha = 0.10f))
                .border(1.dp, fxGold.copy(alpha = 0.40f), RoundedCornerShape(16.dp))
                .padding(16.dp)
        ) {
            // Heading of a panel whose fill is fxGold at 10% alpha and whose border is fxGold at
            // 40% alpha. Both are clipped to the same 16 dp rounded shape, so the outline stays
            // visible against the tint.
            Text("Risk disclosure", color = fxGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(Branding.footnote, color = fxMuted, fontSize = 13.sp, lineHeight = 20.sp)
            // REGULATORY_LINE is nullable. When it is null, both the spacer and the text are
            // skipped, so no empty 8 dp gap appears before the next spacer.
            Branding.REGULATORY_LINE?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = fxFaint, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(10.dp))
            Text("Full disclosure: https://brand.example/traders", color = fxFaint, fontSize = 12.5.sp)
        }

        Spacer(Modifier.height(16.dp))

        // Acknowledgement checkbox + continue
        Row(
            Modifier.fillMaxWidth().clickable { acknowledged = !acknowledged },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A hand-drawn checkbox. When acknowledged it is filled and bordered with fxAccent,
            // otherwise it is transparent with an fxBorder outline. The 7 dp radius is shared by
            // clip and border.
            Box(
                Modifier.size(22.dp).clip(RoundedCornerShape(7.dp))
                    .background(if (acknowledged) fxAccent else Color.Transparent)
                    .border(1.dp, if (acknowledged) fxAccent else fxBorder, RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The tick is decorative, with a null content description, because the label
                // beside it carries the meaning.
                if (acknowledged) Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = Color.White)
            }
            // The two leading spaces are the only gap between the box and the label.
            Text("  I have read and understood the risk disclosure.", color = fxMuted, fontSize = 14.sp)
        }

        Spacer(Modifier.height(18.dp))

        // enabled is bound to acknowledged, so onContinue cannot fire until the row has been
        // tapped. Tapping the row again clears the flag and disables the button, which switches to
        // fxSurfaceAlt and fxFaint.
        Button(
            onClick = onContinue,
            enabled = acknowledged,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = fxAccent, contentColor = Color.White,
                disabledContainerColor = fxSurfaceAlt, disabledContentColor = fxFaint
            )
        ) { Text("Continue", fontWeight = FontWeight.SemiBold) }

        // Leaves room below the button when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Lays out one feature: a 36 dp circular badge holding an 18 dp accent-tinted icon, then a title
 * over body text. The 9 dp vertical padding puts consecutive rows 18 dp apart.
 */
@Composable
private fun Feature(icon: ImageVector, title: String, body: String) {
    // Top alignment keeps the badge level with the title when the body wraps onto several lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.Top) {
        // The badge uses fxAccent at 13% alpha behind an icon tinted with full fxAccent, so the
        // icon stands out from its own circle.
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(fxAccent.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(18.dp), tint = fxAccent) }
        // The 12 dp start padding separates the text from the badge. Title and body wrap within
        // the width left after it.
        Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.Center) {
            Text(title, color = fxText, fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
            Text(body, color = fxMuted, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}
