package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.RiskReward
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxAccentDeep
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBrandInk
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

// Draws one risk package with its name, tagline, sizing facts, notes and the button that selects it.
@Composable
private fun PackCard(pack: RiskPack, current: Boolean, currency: String, busy: Boolean, goal: String? = null, onUse: () -> Unit) {
    // The selected card gets an accent border that is half a dp thicker than the rest.
    Column(
        Modifier.webCard(
            borderColor = if (current) fxAccent else fxBorder,
            borderWidth = if (current) 1.5.dp else 1.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title row + the one-trade $ risk the plan implies.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(pack.name, color = fxText, fontSize = 18.sp, letterSpacing = KavixType.snug,
                    fontWeight = FontWeight.ExtraBold)
                Text(pack.tagline, color = fxMuted, fontSize = 13.sp, lineHeight = 17.sp)
            }
            Column(Modifier.padding(end = 8.dp), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End) {
                Text(pct(pack.riskPerTradePct), color = fxText, fontSize = 18.sp, letterSpacing = KavixType.snug,
                    fontWeight = FontWeight.ExtraBold)
                Text("${cash(pack.riskPerTrade, currency)} / trade", color = fxAccent, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold)
            }
            // The chip sits after the right-aligned risk column, and that column's end padding
            // keeps the two apart.
            if (current) {
                Text(
                    "Current",
                    Modifier.clip(RoundedCornerShape(50)).background(fxAccent.copy(alpha = 0.14f))
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    color = fxAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
        }

        // What one losing trade can cost, plus the optional goal line.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                RiskReward.maxLossLine(pack.riskPerTradePct, pack.riskPerTrade, currency),
                color = fxBear, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            )
            // With no goal, no line is drawn and the loss line stands alone.
            goal?.let { Text(it, color = fxChipInk, fontSize = 13.sp, lineHeight = 18.sp) }
        }

        val facts = listOf(
            "Risk per trade" to "${pct(pack.riskPerTradePct)} · ${cash(pack.riskPerTrade, currency)}",
            "Daily safety limit" to "${pct(pack.maxDailyLossPct)} · ${cash(pack.maxDailyLoss, currency)}",
            "Weekly safety limit" to cash(pack.maxWeeklyLoss, currency),
            "Trades per day" to "Up to ${pack.maxTradesPerDay}",
            "Open at once" to "Up to ${pack.maxOpenPositions}",
            "Min AI confidence" to percent(pack.minAiConfidence),
            "Lot size" to pack.lots,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Facts are laid out two per row, so the seven entries give three full rows and a last
            // row holding only "Lot size", which takes the whole width through its weight. The
            // row's intrinsic minimum height plus fillMaxHeight on each Fact makes both cells as
            // tall as the taller one.
            facts.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { (label, value) ->
                        Fact(label, value, Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }

        Text(
            "${pack.horizon} · ${pack.frequency} · holds ${pack.holding}",
            color = fxMuted, fontSize = 12.sp,
        )
        // Warn when the package's lot falls below the broker's minimum at this equity.
        if (pack.belowMinimumLot) {
            Text(
                "At this equity the package's lot is below your broker's minimum, so it cannot trade as sized.",
                color = fxGold, fontSize = 13.sp, lineHeight = 17.sp,
            )
        }
        // An empty notes list draws nothing here.
        pack.notes.forEach { note ->
            Text("•  $note", color = fxChipInk, fontSize = 13.sp, lineHeight = 17.sp)
        }

        val shape = RoundedCornerShape(12.dp)
        // Taps are ignored on the current package and while an update is in flight, so onUse
        // cannot fire twice for one change. The current card also drops the accent gradient for a
        // plain surface.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 46.dp)
                .clip(shape)
                .then(
                    if (current) Modifier.background(fxSurfaceAlt)
                    else Modifier.background(Brush.linearGradient(listOf(fxAccent, fxAccentDeep)))
                )
                .clickable(enabled = !current && !busy, onClick = { onUse() }),
            contentAlignment = Alignment.Center,
        ) {
            // Current is checked before busy, so the selected card keeps "Your package" even
            // during an update.
            Text(
                if (current) "Your package" else if (busy) "Updating…" else "Use this package",
                color = if (current) fxMuted else fxBrandInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
