package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.BrokerPositionPreview
import com.sellatia.trader.data.RiskReward
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxMuted

/**
 * Risk · Reward line for an open position.
 * Invisible when the position has no SL/TP set.
 */
@Composable
fun PositionRiskRewardLine(position: BrokerPositionPreview, currency: String?, modifier: Modifier = Modifier) {
    // Return before building RiskReward when neither level is set. A null result from
    // RiskReward.of hides the line as well.
    if (position.stopLoss == null && position.takeProfit == null) return
    val rr = RiskReward.of(
        side = position.side,
        openPrice = position.openPrice,
        stopLoss = position.stopLoss,
        takeProfit = position.takeProfit,
        volume = position.volume,
        currentPrice = position.currentPrice,
        unrealizedPnl = position.profit,
        currency = currency,
    ) ?: return
    // Splitting at the first " · " only keeps any later separator inside the reward text. When the
    // separator is absent, the reward part is empty and the whole line stays in the risk part.
    val parts = RiskReward.line(rr, currency).split(" · ", limit = 2)
    val riskPart = parts.getOrElse(0) { "" }
    val rewardPart = parts.getOrElse(1) { "" }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(fxBear),
            )
            // A risk amount of zero or below is drawn in the bull colour. A null amount stays in
            // the bear colour. The dot beside it stays bear either way.
            Text(
                text = riskPart,
                color = if (rr.riskMoney?.let { it <= 0.0 } == true) fxBull else fxBear,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = numbers,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(fxBull),
            )
            // The non-filling weight lets only the reward text shrink and ellipsize, so the R:R
            // suffix after it keeps its full width.
            Text(
                text = rewardPart,
                modifier = Modifier.weight(1f, fill = false),
                color = fxBull,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = numbers,
            )
            // Optional R:R ratio, glued to the reward with a 2dp spacer.
            RiskReward.ratioText(rr.ratio)?.let { ratio ->
                Spacer(Modifier.width(2.dp))
                Text(
                    text = "· R:R $ratio",
                    color = fxMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    style = numbers,
                )
            }
        }
    }
}
