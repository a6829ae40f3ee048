package com.sellatia.trader.ui.client

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.sellatia.trader.data.HomeCard
import com.sellatia.trader.ui.kavix.rememberLoop
import com.sellatia.trader.ui.kavix.rememberReducedMotion

/**
 * Transition between home cards: a soft fade+rise+scale in and a quick fade+lift out,
 * or no animation at all when motion is reduced.
 */
private fun homeCardTransition(reduced: Boolean): ContentTransform =
    if (reduced) {
        // The new card replaces the old one with no fade, slide or scale.
        EnterTransition.None togetherWith ExitTransition.None
    } else {
        (fadeIn(tween(380, 90, FastOutSlowInEasing)) +
            slideInVertically(tween(420, easing = FastOutSlowInEasing)) { it / 10 } +
            scaleIn(tween(420), initialScale = 0.97f)) togetherWith
            (fadeOut(tween(180)) + slideOutVertically(tween(220)) { -it / 14 }) using
            // Size changes tween over 360 ms, and with clip off the rising, scaling content can
            // draw outside the changing bounds instead of being cut. The entering card starts a
            // tenth of its height below, so a 200 px card rises 20 px; the leaving card lifts
            // about 14 px.
            SizeTransform(clip = false) { _, _ ->
                tween(360, easing = FastOutSlowInEasing)
            }
    }

/**
 * As an expression this `when` must cover every HomeCard; PLAN_PENDING and WAITING_ACTIVATION
 * share the hourglass.
 */
private fun iconFor(card: HomeCard) = when (card) {
    HomeCard.CHOOSE_PLAN -> Icons.Outlined.WorkspacePremium
    HomeCard.PLAN_PENDING -> Icons.Outlined.HourglassTop
    HomeCard.CONNECT_MT5 -> Icons.Outlined.Link
    HomeCard.WAITING_ACTIVATION -> Icons.Outlined.HourglassTop
    HomeCard.RECONNECTING -> Icons.Outlined.CloudSync
    HomeCard.TURN_ON_AUTOPILOT -> Icons.Outlined.SmartToy
}

@Composable
private fun CardBadge(icon: ImageVector, tone: Color) {
    val reduce = rememberReducedMotion()
    // Slow breathing glow.
    val breathe by rememberLoop(2800, reduce, 0.5f, true, "badge")
    Box(
        modifier =
            Modifier.size(46.dp)
                .drawBehind {
                    // The centre alpha follows `breathe`: at 0.5 it is 0.36, fading to a fixed
                    // 0.06 at the edge.
                    drawCircle(
                        brush =
                            Brush.radialGradient(
                                listOf(
                                    tone.copy(alpha = 0.30f + breathe * 0.12f),
                                    tone.copy(alpha = 0.06f),
                                ),
                            ),
                    )
                    // The ring pulses harder than the fill, 0.475 at `breathe` 0.5; the stroke is
                    // 1.4 dp converted to pixels.
                    drawCircle(
                        color = tone.copy(alpha = 0.35f + breathe * 0.25f),
                        style = Stroke(width = 1.4f * density),
                    )
                },
        contentAlignment = Alignment.Center,
    ) {
        // With no content description, accessibility services skip the icon.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tone)
    }
}
