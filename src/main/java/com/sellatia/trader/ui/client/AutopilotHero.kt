/*
 * Draws the AutoPilot status panel from an AutopilotCore, and adds a small stat tile. The panel
 * stacks a 236 dp reactor of drawn layers, a status chip, and a headline block that cross-fades
 * between cores. core.on and core.tone pick every color and decide which layers draw. Three
 * rememberLoop clocks drive the comet spin, the breathing bloom and the sonar ring, and each clock
 * gets a stop condition built from reduced motion and the core state. A change in kick plays a
 * one-shot scale bump on the reactor box, and lastScan is shown under the headline only while the
 * core is on.
 */
package com.sellatia.trader.ui.client

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.R
import com.sellatia.trader.data.AutopilotCore
import com.sellatia.trader.data.CoreTone
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.kavix.rememberLoop
import com.sellatia.trader.ui.kavix.rememberReducedMotion
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The AutoPilot status reactor: a tick ring with bloom, track and sonar, a spinning comet arc while
 * AutoPilot is on, a hub carrying the brand mark, a status chip and the current headline below.
 */
@Composable
fun AutopilotHero(
    core: AutopilotCore,
    lastScan: String?,
    kick: Int,
    modifier: Modifier = Modifier,
) {
    // Reduced motion is passed to every clock, and it also directly suppresses the kick bump and
    // the sonar ring.
    val reduced = rememberReducedMotion()
    val dark = fxIsDark
    val on = core.on
    // alive holds whenever core.on is true or the tone is WAITING, so STOPPED, CHECKING and OFF
    // count as not alive unless core.on says otherwise.
    val waiting = core.tone == CoreTone.WAITING
    val alive = on || waiting

    // In dark theme the brand color is a fixed literal rather than the theme accent; the bloom,
    // ticks, comet, sonar and last-scan text all use it.
    val brand = if (dark) Color(0xFF25C65E) else fxAccent
    // The else branch catches CHECKING and OFF, which both fall back to the muted color.
    val tone = when (core.tone) {
        CoreTone.ON -> brand
        CoreTone.WAITING -> fxGold
        CoreTone.STOPPED -> fxBear
        else -> fxMuted
    }
    // Only the track ring reads the animated tone, so the track fades over 600 ms while the chip,
    // dot and ticks switch color at once.
    val animTone by animateColorAsState(tone, tween(600), label = "coreTone")

    // Continuous clocks for the spin, the breathing and the sonar; paused under reduced motion.
    val rot = rememberLoop(6000, reduced || !on, still = 0.12f, label = "core-spin")
    // Waiting breathes on a slower 3400 ms cycle. Its value feeds the bloom alpha, the track alpha
    // while waiting, and the chip dot's halo.
    val breathe = rememberLoop(if (waiting) 3400 else 2600, reduced || (!on && !waiting), 0.5f, reverse = true, label = "core-breathe")
    val sonar = rememberLoop(2800, reduced || !on, still = 0f, label = "core-sonar")

    // One-shot overshoot whenever kick changes.
    val scale = remember { Animatable(1f) }
    // Keying on kick restarts the effect each time the counter changes. A kick of 0 is skipped, so
    // the first composition does not bump.
    LaunchedEffect(kick) {
        if (kick != 0 && !reduced) {
            // Snapping to 1 first makes an interrupted bump restart from rest. The scale rises to
            // 1.05 in 110 ms, then springs back with damping 0.45, which dips a little below 1
            // before it settles.
            scale.snapTo(1f)
            scale.animateTo(1.05f, tween(110))
            scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f))
        }
    }

    // The reactor claims a fixed 236 dp box; the bump scale is applied visually through graphicsLayer.
    Column(
        modifier = modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // graphicsLayer scaling does not change measured size, so the bump never pushes the chip
        // or the text below.
        Box(
            Modifier.size(236.dp).graphicsLayer { scaleX = scale.value; scaleY = scale.value },
            contentAlignment = Alignment.Center,
        ) {
            // ── layer 1 · bloom and the segmented limb ──────────────────────
            Box(
                Modifier.fillMaxSize().drawBehind {
                    val c = center
                    // r is half the shorter side, so the ring radii below are fractions of the
                    // box: track at 0.78, ticks from 0.86 to 0.93.
                    val r = size.minDimension / 2f

                    // Bloom, only while on or waiting.
                    if (alive) {
                        val glow = if (waiting) tone else brand
                        val b = breathe.value
                        // For example, dark theme at b = 0.5 gives 0.18 + 0.07 = 0.25, and light
                        // theme at b = 1 gives 0.10 + 0.08 = 0.18.
                        val alpha = if (dark) 0.18f + b * 0.14f else 0.10f + b * 0.08f
                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(glow.copy(alpha = alpha), Color.Transparent),
                                center = c,
                                radius = r,
                            ),
                            radius = r,
                            center = c,
                        )
                    }

                    // Tick ring; every sixth tick is longer and thicker.
                    val ticks = 72
                    // The branches are checked in order, so core.on wins over WAITING. Only a core
                    // that is not alive falls back to the border color.
                    val tickColor = when {
                        on -> brand.copy(alpha = 0.38f)
                        waiting -> tone.copy(alpha = 0.32f)
                        dark -> fxBorder.copy(alpha = 0.9f)
                        else -> fxBorder.copy(alpha = 1f)
                    }
                    for (i in 0 until ticks) {
                        // Each tick sits 2π/72 apart, which is 5 degrees. Since i % 6 marks the
                        // long ones, there are 12 long ticks, one every 30 degrees.
                        val a = i.toFloat() / ticks * 2f * PI.toFloat()
                        val long = (i % 6 == 0)
                        val r1 = r * 0.86f
                        // Every tick starts at 0.86r. Long ticks reach 0.93r and short ones 0.90r,
                        // with stroke widths converted from dp through density.
                        val r2 = r * (if (long) 0.93f else 0.90f)
                        drawLine(
                            color = tickColor,
                            start = Offset(c.x + cos(a) * r1, c.y + sin(a) * r1),
                            end = Offset(c.x + cos(a) * r2, c.y + sin(a) * r2),
                            strokeWidth = (if (long) 1.6f else 1.0f) * density,
                        )
                    }

                    // Track ring in the animated tone: faint while on, breathing while waiting.
                    drawCircle(
                        color = animTone.copy(
                            alpha = when {
                                // While waiting, the track alpha swings from 0.30 to 0.55 as
                                // breathe moves from 0 to 1. The idle value of 0.55 matches that
                                // peak.
                                on -> 0.18f
                                waiting -> 0.30f + breathe.value * 0.25f
                                else -> 0.55f
                            },
                        ),
                        radius = r * 0.78f,
                        center = c,
                        style = Stroke(width = 7f * density),
                    )

                    // Sonar: a ring expanding outward while scanning.
                    if (on && !reduced) {
                        // As p goes from 0 to 1, the ring grows from 0.62r to 0.86r, the inner
                        // edge of the ticks. Over the same span its alpha falls from 0.38 to 0 and
                        // its stroke from 2 to 1 dp. At p = 0.5 that is 0.74r, alpha 0.19 and 1.5
                        // dp.
                        val p = sonar.value
                        drawCircle(
                            color = brand.copy(alpha = (1f - p) * 0.38f),
                            radius = r * (0.62f + p * 0.24f),
                            center = c,
                            style = Stroke(width = (2f - p) * density),
                        )
                    }
                },
            )

            // ── layer 2 · the comet arc ─────────────────────────────────────
            if (on) Box(
                Modifier.fillMaxSize().drawBehind {
                    // This is the same 0.78 fraction as the track ring, so the comet runs exactly
                    // over the track.
                    val r = size.minDimension / 2f * 0.78f
                    val stroke = 7f * density
                    // rot.value scaled to 360 degrees turns the arc, the gradient and the head
                    // together about the box center.
                    rotate(rot.value * 360f) {
                        // The gradient peaks at the leading end of the arc and fades backwards.
                        val sweep = 300f
                        // The sweep gradient starts at 0 degrees, like startAngle, so its
                        // fractions map onto the arc. The stop at 0.833, which is about 300/360,
                        // is fully bright at the arc's leading end, and stops past 0.85 are
                        // transparent across the 60 degree gap.
                        drawArc(
                            brush = Brush.sweepGradient(
                                0f to Color.Transparent,
                                0.45f to brand.copy(alpha = 0.22f),
                                0.833f to brand,
                                0.85f to Color.Transparent,
                                1f to Color.Transparent,
                                center = center,
                            ),
                            startAngle = 0f,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = Offset(center.x - r, center.y - r),
                            size = Size(r * 2f, r * 2f),
                            style = Stroke(width = stroke, cap = StrokeCap.Round),
                        )
                        // A white head on the leading edge of the arc.
                        val headAngle = (sweep * (PI / 180f)).toFloat()
                        // headAngle is the 300 degree sweep in radians, so the white head lands on
                        // the arc's leading end. Its glow radius is 1.6 stroke widths.
                        val hx = center.x + cos(headAngle) * r
                        val hy = center.y + sin(headAngle) * r
                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(Color.White.copy(alpha = 0.9f), brand.copy(alpha = 0f)),
                                center = Offset(hx, hy),
                                radius = stroke * 1.6f,
                            ),
                            radius = stroke * 1.6f,
                            center = Offset(hx, hy),
                        )
                    }
                },
            )

            // ── layer 3 · the hub the logo sits in ──────────────────────────
            val fill = if (dark) Color(0xFF060D18) else fxSurface
            // The hub border follows the same on-then-waiting order as the tick color.
            val hubBorder = when {
                on -> brand.copy(alpha = 0.45f)
                waiting -> tone.copy(alpha = 0.45f)
                else -> fxBorder
            }
            // The 132 dp hub has a 66 dp radius, which stays well inside the track's 0.78 × 118
            // dp.
            Box(
                Modifier.size(132.dp).clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(if (dark) Color(0xFF0C1A2B) else Color.White, fill),
                        ),
                    )
                    .border(1.dp, hubBorder, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The brand mark, dropped to grey when the core is neither on nor waiting.
                val greyscale = remember { ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) }
                // The saturation-zero filter is built once by remember and is applied only when
                // the core is neither on nor waiting.
                val grey = if (!on && !waiting) greyscale else null
                Image(
                    painter = painterResource(if (dark) R.drawable.kavix_mark_dark else R.drawable.kavix_mark_light),
                    contentDescription = "KAVIX AI logo",
                    modifier = Modifier.size(70.dp).graphicsLayer {
                        // The logo's opacity steps down from 1 when on, to 0.85 when waiting, to
                        // 0.55 otherwise. This is on top of the grey filter.
                        alpha = when {
                            on -> 1f
                            waiting -> 0.85f
                            else -> 0.55f
                        }
                    },
                    colorFilter = grey,
                )
            }
        }

        // ── status chip ─────────────────────────────────────────────────
        Row(
            Modifier
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(50))
                .background(tone.copy(alpha = if (alive) 0.14f else 0.10f))
                .border(1.dp, tone.copy(alpha = 0.35f), RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // drawBehind does not clip, so the halo's radius of the full 7 dp side draws twice the
            // dot's 3.5 dp radius, outside the box.
            Box(
                Modifier.size(7.dp).drawBehind {
                    drawCircle(tone)
                    if (alive) drawCircle(
                        color = tone.copy(alpha = breathe.value * 0.35f),
                        radius = size.minDimension * 1.0f,
                    )
                },
            )
            // This when is used as a value and has no else branch, so it must list every CoreTone
            // value. A new tone will not compile until it gets a label here.
            Text(
                when (core.tone) {
                    CoreTone.ON -> "LIVE · SCANNING"
                    CoreTone.WAITING -> "WAITING FOR KAVIX"
                    CoreTone.STOPPED -> "STOPPED"
                    CoreTone.CHECKING -> "CHECKING"
                    CoreTone.OFF -> "OFF"
                },
                color = if (core.tone != CoreTone.OFF && core.tone != CoreTone.CHECKING) tone else fxText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
        }

        // ── headline and detail ─────────────────────────────────────────
        AnimatedContent(
            targetState = core,
            transitionSpec = { fadeIn(tween(260)) togetherWith fadeOut(tween(180)) },
            label = "coreText",
        ) { c ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // c is the core this content was composed for, so outgoing text keeps its old
                // headline while it fades. lastScan is read from outside the target state, so a
                // change to it alone updates in place without a fade.
                Text(
                    c.headline,
                    color = fxText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.tight,
                    textAlign = TextAlign.Center,
                )
                Text(
                    c.detail,
                    color = fxMuted,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )

                // Last scan line, only while AutoPilot is on.
                if (c.on && lastScan != null) {
                    // The check uses the captured c.on, so a fading-out block for an on core still
                    // shows the scan line until it disappears.
                    Text(
                        lastScan,
                        color = brand,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}

/**
 * A stat tile: an eyebrow label above a bold value.
 */
@Composable
fun CoreStat(label: String, value: String, modifier: Modifier = Modifier, tone: Color = fxText) {
    val shape = RoundedCornerShape(16.dp)
    Column(modifier.kavixCard(16.dp).padding(horizontal = 12.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        // The label is upper-cased and held to a single line.
        Text(label.uppercase(), color = fxMuted, style = KavixType.eyebrow, maxLines = 1)
        // The value may wrap to two lines and then ends in an ellipsis. Its color defaults to
        // plain text unless a tone is passed.
        Text(
            value, color = tone, fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
            lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
