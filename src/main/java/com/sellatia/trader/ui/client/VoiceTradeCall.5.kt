package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.kavix.KavixMark

private val CallGreen = Color(0xFF00C85A)
private val CallInk = Color(0xFFE8EDF5)

@Composable
fun VoiceTradeBanner(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Background and border come before clickable and padding, so the ripple and tap area cover
    // the whole card, including its 16.dp inset.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(listOf(Color(0xFF0B2A1A), Color(0xFF06140D))),
                    RoundedCornerShape(20.dp),
                )
                .border(1.dp, Color(0x5500C853), RoundedCornerShape(20.dp))
                .clickable(onClick = onOpen)
                .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(46.dp)
                    .background(CallGreen, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            KavixMark(size = 26.dp, ink = Color(0xFF04120C), accent = Color.White)
        }
        // weight(1f) gives the text column the leftover width, which keeps the Call chip flush
        // against the end.
        Column(
            modifier = Modifier.padding(start = 14.dp).weight(1f),
        ) {
            Text(
                "Talk with KAVIX AI",
                color = CallInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Live call · \"Buy gold now\" — KAVIX checks momentum, news and risk, " +
                    "trades 0.01 lot at 1% risk after your yes",
                color = Color(0xFFB7C6D3),
                fontSize = 12.5.sp,
                lineHeight = 17.sp,
            )
        }
        // The start padding comes before the background so the gap stays uncolored. The 99.dp
        // radius exceeds half the chip height, so the corners clamp into a full pill. The chip has
        // no click handler of its own; taps on it reach the row's onOpen.
        Text(
            "Call",
            modifier =
                Modifier
                    .padding(start = 10.dp)
                    .background(CallGreen, RoundedCornerShape(99.dp))
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            color = Color(0xFF04120C),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
