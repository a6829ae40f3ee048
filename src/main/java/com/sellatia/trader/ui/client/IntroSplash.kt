/*
 * Shows a timed brand intro and calls the completion callback when the clock ends or on any tap. A
 * single Animatable holds elapsed milliseconds, and a LaunchedEffect drives it linearly to
 * INTRO_MS while starting a prepared sound after REVEAL_MS. Each visual layer reads that clock
 * inside its draw or graphicsLayer lambda through the local window helper, which turns it into an
 * eased 0..1 progress for its own time slot. The three text lines share the rise helper, so fading
 * and lifting are done the same way for each.
 */
package com.sellatia.trader.ui.client

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.R
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBackground
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.kavix.rememberReducedMotion
import kotlinx.coroutines.launch

/**
 * The ~2.4 s drawn intro: one [Animatable] clock drives every layer.
 *
 *   0.15–1.05 s  the ground's brand breath brightens
 *   0.15–0.90 s  the monogram fades in and scales 0.82→1.0 over a glow halo
 *   0.30–1.30 s  a ring ripples outward and fades
 *   0.90–1.60 s  one diagonal specular sweep crosses the mark
 *   1.00–2.00 s  wordmark, tagline and body line rise in on a stagger
 *
 * Reduced motion starts at the final frame and holds it for 1.1 s. Any tap
 * dismisses early.
 */
private const val INTRO_MS = 2400
private const val REVEAL_MS = 150 // the chime starts after this delay

@Composable
fun KavixIntro(onDone: () -> Unit) {
    val reduced = rememberReducedMotion()
    val dark = fxIsDark
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Wrapping onDone in rememberUpdatedState means the long-running effect and the tap handler
    // both call the latest callback, not the one captured at first composition.
    val finish by androidx.compose.runtime.rememberUpdatedState(onDone)

    // One master clock. Reduced motion starts at the final frame; otherwise
    // the clock runs linearly up to INTRO_MS and the chime starts
    // [REVEAL_MS] in. The intro finishes when the clock ends.
    val t = androidx.compose.runtime.remember { Animatable(if (reduced) INTRO_MS.toFloat() else 0f) }
    // Keyed on Unit, so it runs once while the intro stays in composition and uses the reduced
    // value it saw at start. If the intro leaves composition, the coroutine is cancelled and only
    // the finally block runs.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Prepared up front, started at reveal.
        val player = com.sellatia.trader.notify.IntroSound.prepare(ctx)
        // Stays false if cancellation lands before start, for example during the reveal delay, so
        // the finally block still releases a player that was prepared but never played.
        var audioStarted = false
        try {
            if (!reduced) {
                // The clock runs in a child coroutine so the reveal delay and chime happen
                // alongside it. The join then waits for the clock itself, so finish comes at about
                // 2400 ms, not 2400 + 150.
                val animation = launch {
                    t.animateTo(INTRO_MS.toFloat(), tween(INTRO_MS, easing = LinearEasing))
                }
                kotlinx.coroutines.delay(REVEAL_MS.toLong())
                player?.start()
                audioStarted = player != null
                animation.join()
            } else {
                // Reduced motion: chime right away, hold the final frame.
                player?.start()
                audioStarted = player != null
                // The clock already sits at INTRO_MS, so this delay is the whole time the final
                // frame is held before finishing.
                kotlinx.coroutines.delay(1100)
            }
            finish()
        } finally {
            // Only a player that never started is released here.
            if (!audioStarted) player?.release()
        }
    }

    // Maps the clock to progress within [start, start + len] and then applies the easing. For
    // example, window(300, 1000) at t = 800 gets 0.5 before easing. Before start it clamps to 0,
    // and after the end it clamps to 1, so under reduced motion every window reads 1 at once.
    fun window(start: Int, len: Int, easing: Easing): Float =
        easing.transform(((t.value - start) / len).coerceIn(0f, 1f))

    // The dark theme uses a fixed green. The full-frame breath below always uses that same green,
    // whatever the theme.
    val brand = if (dark) Color(0xFF25C65E) else fxAccent
    val ground = fxBackground
    // breathe.value is read only inside the draw lambdas, where it modulates the glow alphas.
    val breathe = com.sellatia.trader.ui.kavix.rememberLoop(2400, reduced, 0.5f, true, "intro-breathe")

    Box(
        Modifier
            .fillMaxSize()
            .background(ground)
            // Whole-frame brand breath behind everything, brightening 0.15–1.05 s.
            .drawBehind {
                val b = window(REVEAL_MS, 900, FastOutSlowInEasing)
                // Breath brightness times reveal progress. In the dark theme with breathe.value at
                // 0.5, alpha is (0.20 + 0.07) × 0.35 ≈ 0.095 before the reveal and 0.27 once b
                // reaches 1.
                val a = (if (dark) 0.20f + 0.14f * breathe.value else 0.10f + 0.08f * breathe.value) * (0.35f + 0.65f * b)
                // Centred slightly above the middle. The radius is 95% of the width, so the
                // gradient runs past both side edges.
                val c = Offset(size.width / 2f, size.height * 0.44f)
                val r = size.width * 0.95f
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0xFF25C65E).copy(alpha = a), Color.Transparent),
                        center = c,
                        radius = r,
                    ),
                    radius = r,
                    center = c,
                )
            }
            .clickable(
                interactionSource = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                indication = null,
            ) { finish() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Monogram beat ─────────────────────────────────────────────
            Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                // Glow halo + ripple ring, drawn behind the mark.
                Box(
                    Modifier
                        .size(220.dp)
                        .drawBehind {
                            val b = window(REVEAL_MS, 750, FastOutSlowInEasing) // 0.15–0.90 s
                            // Multiplying by b keeps the halo invisible until 150 ms, and the
                            // breath only modulates it after that.
                            val a = (if (dark) 0.30f + 0.18f * breathe.value else 0.16f + 0.10f * breathe.value) * b
                            val c = center
                            val r = size.minDimension * 0.46f
                            drawCircle(
                                brush = Brush.radialGradient(
                                    listOf(brand.copy(alpha = a), Color.Transparent),
                                    center = c,
                                    radius = r,
                                ),
                                radius = r,
                                center = c,
                            )
                            // Ripple: one ring expanding 0.30–1.30 s, fading out.
                            val ripple = window(300, 1000, LinearOutSlowInEasing)
                            // The strict bounds skip the ring both before it starts and after it
                            // has fully faded.
                            if (ripple > 0f && ripple < 1f) {
                                // In the 220 dp box the ring radius grows from about 48 dp to
                                // about 106 dp. Over the same span its stroke thins from 2.5 dp to
                                // 1 dp and its alpha falls from 0.55 to 0.
                                val rr = size.minDimension * (0.22f + 0.26f * ripple)
                                drawCircle(
                                    color = brand.copy(alpha = 0.55f * (1f - ripple)),
                                    radius = rr,
                                    center = c,
                                    style = Stroke(width = (2.5f - 1.5f * ripple) * density),
                                )
                            }
                        },
                )
                // The mark drawable is picked by theme, in the same way as the brand colour.
                val mark = painterResource(if (dark) R.drawable.kavix_mark_dark else R.drawable.kavix_mark_light)
                Image(
                    painter = mark,
                    contentDescription = "KAVIX AI logo",
                    modifier = Modifier
                        .size(128.dp)
                        .graphicsLayer {
                            // Fade + scale-up (0.15–0.90 s).
                            val a = window(REVEAL_MS, 750, FastOutSlowInEasing)
                            alpha = a
                            // Scale grows from 0.82 at zero progress to 1.0 at full progress, in
                            // step with alpha.
                            val s = 0.82f + 0.18f * a
                            scaleX = s
                            scaleY = s
                            // Offscreen compositing gives the mark its own layer, so the SrcAtop
                            // sweep drawn below blends only against the mark's pixels and not
                            // against the halo behind it.
                            compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen
                        }
                        .drawWithContent {
                            // The sweep is drawn after the content because SrcAtop needs the
                            // mark's pixels already in place.
                            drawContent()
                            // One diagonal specular sweep (0.90–1.60 s),
                            // clipped to the mark by BlendMode.SrcAtop so it
                            // glints on the core only, never the glow.
                            val s = window(900, 700, FastOutSlowInEasing)
                            if (s > 0f && s < 1f) {
                                val w = size.width
                                // The band centre travels from -0.6w to 1.6w and the band spans
                                // ±0.35w. At s = 0 it covers -0.95w to -0.25w, and at s = 1 it
                                // covers 1.25w to 1.95w, so the highlight starts and ends fully
                                // off the mark.
                                val x = -w * 0.6f + s * w * 2.2f
                                drawRect(
                                    brush = Brush.linearGradient(
                                        listOf(
                                            Color.Transparent,
                                            Color.White.copy(alpha = if (dark) 0.62f else 0.55f),
                                            Color.Transparent,
                                        ),
                                        start = Offset(x - w * 0.35f, 0f),
                                        end = Offset(x + w * 0.35f, size.height),
                                    ),
                                    blendMode = BlendMode.SrcAtop,
                                )
                            }
                        },
                )
            }

            Spacer(Modifier.height(8.dp))
            // ── Wordmark beat (1.0–1.55 s) ────────────────────────────────
            Row(
                modifier = Modifier.graphicsLayer { rise(window(1000, 550, FastOutSlowInEasing)) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("KAVIX", color = fxText, fontSize = 36.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Spacer(Modifier.width(10.dp))
                Text("AI", color = brand, fontSize = 36.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            }

            Spacer(Modifier.height(10.dp))
            // ── Brand word-mark (1.25–1.80 s) ─────────────────────────────
            Text(
                "AI Trading. Human Control.".uppercase(),
                color = brand,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
                modifier = Modifier.graphicsLayer { rise(window(1250, 550, FastOutSlowInEasing)) },
            )

            Spacer(Modifier.height(14.dp))
            // ── Body line (1.45–2.00 s) ───────────────────────────────────
            Text(
                "Your MT5. Your limits. Your money stays with your broker.",
                color = fxMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.graphicsLayer { rise(window(1450, 550, FastOutSlowInEasing)) },
            )

        }
    }
}

// Fades in and lifts up by 14 dp as p goes from 0 to 1.
private fun GraphicsLayerScope.rise(p: Float) {
    // At p = 0 the content is transparent and 14 dp lower, at p = 0.5 it is half opaque and 7 dp
    // lower, and at p = 1 it sits in place. density converts dp into the pixels that translationY
    // expects.
    alpha = p
    translationY = (1f - p) * 14f * density
}
