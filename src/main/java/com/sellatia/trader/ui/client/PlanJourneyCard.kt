/*
 * Renders a Compose card that walks a client through setting up a plan, using text that
 * journeyCopy produces for the given stage and plan name. A gradient-tinted column shows that
 * stage's eyebrow, title and body. Below them sit a row of four equal-width step tiles, each
 * tile's state found by comparing the stage's ordinal to the tile's index, then a full-width
 * button that calls onAction, then a fixed risk note. The composable keeps no state of its own, so
 * everything is recomputed from stage and planName on each recomposition.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.data.JourneyStage
import com.sellatia.trader.data.journeyCopy
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxText

/**
 * Each label's index is compared against JourneyStage.ordinal, so this order must stay aligned
 * with the enum's declaration order, and adding or removing a label changes which stage lights
 * which tile.
 */
private val STEP_LABELS = listOf("Choose a plan", "Plan activated", "Connect MT5", "Autopilot on")

/** Plan journey card: copy for the current stage, a step tracker
 *  (plan → activation → MT5 → autopilot) and one action button. */
@Composable
fun PlanJourneyCard(stage: JourneyStage, planName: String, onAction: () -> Unit, modifier: Modifier = Modifier) {
    val copy = journeyCopy(stage, planName)
    // Gold marks the payment-pending and MT5-connection stages, and every other stage uses the
    // accent tone for the eyebrow, background tint and border.
    val tone = if (stage == JourneyStage.WAITING_PAYMENT || stage == JourneyStage.CONNECT_MT5) fxGold else fxAccent
    // The background tint is stronger in the dark theme (alpha 0.16 against 0.10) so it stays
    // visible, while the border gradient fades from 0.55 to 0.12 alpha.
    Column(
        modifier = modifier.fillMaxWidth().kavixCard()
            .background(
                Brush.linearGradient(listOf(tone.copy(alpha = if (fxIsDark) 0.16f else 0.10f), Color.Transparent, tone.copy(alpha = 0.05f))),
                RoundedCornerShape(18.dp),
            )
            .border(1.dp, Brush.linearGradient(listOf(tone.copy(alpha = 0.55f), tone.copy(alpha = 0.12f))), RoundedCornerShape(18.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(copy.eyebrow, color = tone, style = KavixType.eyebrow)
        Text(copy.title, color = fxText, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.snug, lineHeight = 24.sp)
        Text(copy.text, color = fxMuted, fontSize = 15.sp, lineHeight = 21.sp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // For example, with a stage ordinal of 2, tiles 0 and 1 show DONE, tile 2 shows NOW
            // and tile 3 reads "STEP 4". An ordinal of 4 or more marks all four tiles DONE.
            STEP_LABELS.forEachIndexed { i, label ->
                val done = stage.ordinal > i
                val now = stage.ordinal == i
                // weight(1f) splits the row width evenly among the tiles, so long labels wrap
                // rather than widen their tile.
                Column(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            when {
                                done -> fxAccent.copy(alpha = 0.12f)
                                now -> fxGold.copy(alpha = 0.14f)
                                else -> fxSurface
                            },
                        )
                        .border(1.dp, when { done -> fxAccent.copy(alpha = 0.5f); now -> fxGold; else -> fxMuted.copy(alpha = 0.25f) }, RoundedCornerShape(10.dp))
                        .padding(horizontal = 7.dp, vertical = 7.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Badge text and color follow the same done, now, else order as the tile's
                    // background and border.
                    Text(
                        when { done -> "DONE"; now -> "NOW"; else -> "STEP ${i + 1}" },
                        color = when { done -> fxAccent; now -> fxGold; else -> fxMuted },
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp,
                    )
                    Text(label, color = fxText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp)
                }
            }
        }
        // heightIn keeps the button at least 48dp tall even when its label is short, and the label
        // comes from the same stage copy as the heading.
        Button(onClick = onAction, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(14.dp)) {
            Text(copy.button, fontWeight = FontWeight.SemiBold)
        }
        // This note is shown at every stage, whatever the stage or plan.
        Text("Trading can lose money. KAVIX promises no profit or win rate.", color = fxMuted, fontSize = 12.sp)
    }
}
