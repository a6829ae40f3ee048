/*
 * Renders a private card summarizing one picked risk/reward option. It shows a large per-trade
 * risk percentage, a caller-supplied status line, the maximum loss as a negative currency amount
 * and the plan's cap. All values come in as parameters, and the sheen state is only handed to the
 * kavixSheen modifier, so the card holds no state of its own.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.RiskChoices
import com.sellatia.trader.data.RiskRewardCard
import com.sellatia.trader.data.RiskRewards
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

// The RiskHero card: the headline risk percentage, the maximum loss per trade,
// and the plan limit note.
@Composable
private fun RiskHero(picked: RiskRewardCard, status: String, cap: Double, currency: String, sheen: State<Float>) {
    // One shape value is shared by the glass modifier and the gradient background so the tint
    // follows the same rounded corners.
    val shape = RoundedCornerShape(20.dp)
    // Padding comes last in the chain, so the glass, gradient and sheen cover the whole card while
    // the content sits 18dp inside; the gradient alpha is 0.10 in dark theme and 0.06 otherwise.
    Column(
        Modifier.fillMaxWidth()
            .kavixGlass(shape, elevated = true, tinted = true, 1.dp)
            .background(
                Brush.verticalGradient(
                    listOf(fxAccent.copy(alpha = if (fxIsDark) 0.10f else 0.06f), Color.Transparent)
                ), shape,
            )
            .kavixSheen(sheen)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Headline risk per trade.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                RiskRewards.headerPct(picked.riskPerTradePct),
                color = fxAccent, fontSize = 48.sp, lineHeight = 52.sp, style = KavixType.display,
            )
            Spacer(Modifier.width(8.dp))
            // The row aligns its children on their bottoms, so the 8dp bottom padding lifts this
            // 15sp label toward the baseline of the 48sp figure beside it.
            Text(
                "per trade", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = fxText,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        Text(status, fontSize = 14.sp, color = fxMuted, lineHeight = 20.sp)

        Box(Modifier.fillMaxWidth().height(1.dp).background(fxBorder))

        // The max loss per trade, shown as a negative amount, or a dash when unknown.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label column all remaining width, which pushes the amount to
            // the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("MAX LOSS PER TRADE", style = KavixType.micro, color = fxMuted)
                Text("(your stop · 1R)", fontSize = 13.sp, color = fxMuted)
            }
            // The amount is negated before formatting, so a risk amount of 50 is shown as -50 in
            // the given currency.
            Text(
                picked.riskAmount?.let { cash((-it).toString(), currency) } ?: "—",
                fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = fxBear,
                letterSpacing = KavixType.tight, style = KavixType.tabular,
            )
        }

        // The plan limit note.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null content description makes the icon decorative, so screen readers rely on
            // the text next to it.
            Icon(Icons.Outlined.VerifiedUser, null, Modifier.size(15.dp), tint = fxAccent)
            Spacer(Modifier.width(6.dp))
            // The cap is the caller's limit, not the picked card's percentage, so the two can
            // differ.
            Text(
                "Your plan allows up to ${RiskChoices.pctText(cap)} per trade",
                fontSize = 13.sp, color = fxMuted,
            )
        }
    }
}
