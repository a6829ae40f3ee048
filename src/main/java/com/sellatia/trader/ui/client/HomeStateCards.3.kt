package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxText

/* ─── Step bar ─────────────────────────────────────────────── */
// A row of labelled progress steps, each tinted by whether it is done, current or still pending.
@Composable private fun StepBar(done: Int) {
    val steps = listOf("Plan", "MT5", "Autopilot")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top) {
        steps.forEachIndexed { i, name ->
            val seg = if (i < done) fxAccent else if (i == done) fxGold else fxBorder
            // Equal weights give each of the three steps the same share of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Box(Modifier.fillMaxWidth().height(4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(seg))
                Text(if (i < done) "$name ✓" else name,
                    color = if (i <= done) fxText else fxFaint,
                    fontSize = 12.sp, fontWeight = if (i == done) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}
