package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.SubscriptionPlan
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

// Plan tier card: header, price, feature list, audience line and request button.
@Composable
private fun PlanTier(plan: SubscriptionPlan, current: Boolean, busy: Boolean, onRequest: () -> Unit) {
    // The current plan is marked with a thicker accent border (1.5 dp against 1 dp).
    Column(
        modifier = Modifier.webCard(
            border = if (current) fxAccent else fxBorder,
            borderWidth = if (current) 1.5.dp else 1.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the name column all leftover width, keeping the price pinned to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(plan.name, color = fxText, fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.snug)
                    // A null badge renders no chip at all.
                    plan.badge?.let { badge ->
                        Text(
                            badge, color = fxGold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(fxGold.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                }
                Text(plan.tagline, color = fxMuted, fontSize = 13.sp, lineHeight = 17.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(cash(plan.monthlyPrice, plan.currency), color = fxText,
                    fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.snug)
                Text("per month", color = fxMuted, fontSize = 12.sp)
            }
        }
        // At most six features are listed; any beyond the sixth are dropped without notice.
        plan.features.take(6).forEach { feature ->
            Text("✓  $feature", color = fxChipInk, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // Underscores in the risk style become spaces, so a value like A_B reads "A B", and the
        // audience is lowercased to fit mid-sentence.
        Text(
            "For ${plan.audience.lowercase()} · suggested package ${plan.suggestedRiskStyle.replace('_', ' ')}",
            color = fxMuted, fontSize = 12.sp,
        )
        val shape = RoundedCornerShape(12.dp)
        // Taps are disabled on the current plan and while busy, so a plan already held can't be
        // requested and a pending request can't be sent twice. The styling swaps too: the current
        // plan gets a filled surface with a muted border, and the others stay transparent with an
        // accent border.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(shape)
                .background(if (current) fxSurfaceAlt else Color.Transparent)
                .border(1.dp, if (current) fxBorder else fxAccent, shape)
                .clickable(enabled = !current && !busy, onClick = { onRequest() }),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (current) "Your plan" else "Request this plan",
                color = if (current) fxMuted else fxAccent,
                fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
        }
    }
}
