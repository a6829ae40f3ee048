package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.HomeCard
import com.sellatia.trader.data.HomeStates
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.homeCardCopy
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxAccentDeep
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxText

/**
 * Onboarding card: badge and title header, body text, numbered setup steps, the optional
 * risk/reward pair, the step bar and the action button.
 */
@Composable
private fun OnboardingCard(
    card: HomeCard,
    planName: String,
    onAction: () -> Unit,
    buttonModifier: Modifier,
    pack: RiskPack?,
    packCurrency: String,
) {
    val copy = homeCardCopy(card, planName)
    // A pending plan reads in gold; every other onboarding state uses the accent.
    val tone = if (card == HomeCard.PLAN_PENDING) fxGold else fxAccent
    // One shape is shared by fill and border so both follow the same 18dp corners passed to glass.
    val shape = RoundedCornerShape(18.dp)
    // The fill fades from the tone at 16% alpha in dark theme (10% in light) to transparent and
    // ends at 5%, while the border fades from 55% to 12%.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glass(18.dp)
            .background(
                Brush.linearGradient(
                    listOf(
                        tone.copy(alpha = if (fxIsDark) 0.16f else 0.1f),
                        Color.Transparent,
                        tone.copy(alpha = 0.05f),
                    ),
                ),
                shape,
            )
            .border(
                1.dp,
                Brush.linearGradient(listOf(tone.copy(alpha = 0.55f), tone.copy(alpha = 0.12f))),
                shape,
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CardBadge(iconFor(card), tone)
            // Weight 1 gives the text the width left after the badge, so a long eyebrow is cut
            // with an ellipsis on one line while the title wraps.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = copy.eyebrow,
                    color = tone,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = KavixType.eyebrow,
                )
                Text(
                    text = copy.title,
                    color = fxText,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.snug,
                    lineHeight = 24.sp,
                )
            }
        }
        Text(
            text = copy.body,
            color = fxChipInk,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        // With no steps the whole column is left out, so no empty child adds an extra 12dp gap.
        if (copy.steps.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                copy.steps.forEachIndexed { index, step ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Step numbers always use the accent gradient, even when the card tone is
                        // gold.
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(fxAccent, fxAccentDeep))),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The index is zero-based, so the first step reads "1".
                            Text(
                                text = "${index + 1}",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            text = step,
                            color = fxText,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
        // Without a pack the risk/reward pair is not shown at all.
        pack?.let { RiskRewardPair(it, packCurrency) }
        // Progress comes from the card state, not from how many steps are listed above.
        StepBar(HomeStates.stepsDone(card))
        WebButton(copy.button, true, onAction, buttonModifier)
        // This notice is shown under every onboarding state.
        Text(
            text = "Trading can lose money. Results are not guaranteed.",
            color = fxFaint,
            fontSize = 12.sp,
        )
    }
}
