package com.sellatia.trader.ui.kavix

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import kotlinx.coroutines.delay
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/*
 * Kavix animations run on a fixed-period clock: the phase (0→1) is time
 * divided by the period, so a shorter period makes motion FASTER. When the
 * user has animations turned off (animators disabled or the system animator
 * duration scale is 0), the helpers below return STATIC values (entrances
 * finish, the ambient settles) instead of looping: graceful reduced motion.
 */

/** Deterministic drifting particles for the ambient backdrop (a fixed seed,
 *  so the layout is always the same). */
private data class Mote(val x: Float, val y: Float, val speed: Float, val radius: Float,
                        val phase: Float, val sway: Float, val alpha: Float)

/**
 * A fixed seed gives the same 22 motes every run. Each speed lies in 0.35–1.0, the fraction of the
 * height it climbs per clock cycle.
 */
private val MOTES: List<Mote> = Random(7).let { rnd ->
    List(22) {
        Mote(
            x = rnd.nextFloat(), y = rnd.nextFloat(),
            speed = 0.35f + rnd.nextFloat() * 0.65f,
            radius = 4f + rnd.nextFloat() * 10f,
            phase = rnd.nextFloat() * 6.28f,
            sway = 0.8f + rnd.nextFloat() * 1.8f,
            alpha = 0.10f + rnd.nextFloat() * 0.20f
        )
    }
}

/** True when the user has animations turned off (e.g. Developer options →
 *  Remove animations). */
fun reducedMotion(context: Context): Boolean {
    // Any failure reading the setting falls back to 1, which means normal motion.
    val scale = try {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    } catch (t: Throwable) { 1f }
    return isMotionReduced(ValueAnimator.areAnimatorsEnabled(), scale)
}

/** Pure decision behind [reducedMotion], unit-testable without an Android
 *  context or system settings. */
fun isMotionReduced(animatorsEnabled: Boolean, animatorDurationScale: Float): Boolean =
    !animatorsEnabled || animatorDurationScale <= 0f

/** Reduced-motion flag for the composition. Always false in Compose
 *  previews so they render the animation itself, not a frozen frame. */
@Composable
fun rememberReducedMotion(): Boolean {
    if (LocalInspectionMode.current) return false
    val context = LocalContext.current
    // The setting is read once per composition entry. A change while on screen is not picked up.
    return remember { reducedMotion(context) }
}

/**
 * A looping 0→1 phase driven by a FIXED period. A shorter period makes it
 * faster. Under reduced motion no clock runs and the phase holds at [still]:
 * a static frame instead of a moving one.
 */
@Composable
fun rememberLoop(
    periodMs: Int,
    reduced: Boolean,
    still: Float = 0f,
    reverse: Boolean = false,
    label: String = "loop"
): State<Float> {
    if (reduced) return remember { mutableFloatStateOf(still) }
    val transition = rememberInfiniteTransition(label = label)
    return transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = periodMs,
                easing = if (reverse) FastOutSlowInEasing else LinearEasing),
            repeatMode = if (reverse) RepeatMode.Reverse else RepeatMode.Restart
        ),
        label = label
    )
}

/** Staged rise-and-fade entrance (staggered via [index]); under reduced
 *  motion the content simply appears in place. */
@Composable
fun Modifier.kavixAppear(index: Int, reduced: Boolean = rememberReducedMotion()): Modifier {
    // Starting at 1 under reduced motion makes the first frame fully visible and in place. No
    // animation is ever started.
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    // The Unit key runs this once per entry into composition. A later change to index or reduced
    // does not restart it.
    LaunchedEffect(Unit) {
        if (reduced) return@LaunchedEffect
        // Stagger is 70 ms per index, so index 3 waits 210 ms.
        delay(index * 70L)
        progress.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
    }
    return graphicsLayer {
        alpha = progress.value
        // Content starts 22 dp low, and the offset shrinks to 0 as progress reaches 1.
        translationY = (1f - progress.value) * 22f * density
    }
}

/**
 * The slow "alive" backdrop: two soft breathing brand glows that drift on a
 * long Lissajous cycle plus a few faint drifting particles. Purely
 * decorative, drawn behind the content; under reduced motion it freezes to a
 * single static wash.
 */
@Composable
fun Modifier.kavixAmbient(dark: Boolean, reduced: Boolean = rememberReducedMotion(), motes: Boolean = true): Modifier {
    // The period is 18 s. Under reduced motion the frame holds at phase 0.15.
    val clock = rememberLoop(18_000, reduced, still = 0.15f, label = "ambient")
    val brand = Color(0xFF25C65E)
    val deep = Color(0xFF0B6A33)
    return drawBehind {
        val p = clock.value
        // The phase becomes one full turn in radians per period.
        val a = p * 2f * PI.toFloat()
        val w = size.width; val h = size.height
        fun glow(c: Color, cx: Float, cy: Float, r: Float) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(c, Color.Transparent),
                    center = Offset(cx, cy), radius = r),
                radius = r, center = Offset(cx, cy)
            )
        }
        // Primary brand glow — breathes and travels.
        glow(
            brand.copy(alpha = if (dark) 0.16f else 0.12f),
            cx = w * (0.22f + 0.10f * sin(a)),
            cy = h * (0.16f + 0.05f * cos(a)),
            r = w * 0.95f
        )
        // Secondary accent bloom on a counter-phase orbit.
        glow(
            if (dark) deep.copy(alpha = 0.22f) else brand.copy(alpha = 0.08f),
            cx = w * (0.86f + 0.07f * cos(a)),
            cy = h * (0.78f + 0.04f * sin(2f * a)),
            r = w * 0.85f
        )
        if (motes) {
            // Faint drifting particles. Each fades in/out over its climb so
            // they never pop at the vertical wraparound.
            for (m in MOTES) {
                // Kotlin's % keeps the dividend's sign, so raw can be negative. With y = 0.2,
                // speed = 0.9 and p = 0.5, raw is -0.25.
                val raw = (m.y - m.speed * p) % 1f
                // Adding 1 and taking % again maps raw into [0, 1). The -0.25 above becomes 0.75,
                // and the falling value makes each mote climb.
                val yy = (raw + 1f) % 1f
                // Alpha ramps over the outer 12% of the height at each edge. yy = 0.06 gives 0.5,
                // and anything from 0.12 to 0.88 gives full alpha.
                val life = (min(yy, 1f - yy) / 0.12f).coerceIn(0f, 1f)
                drawCircle(
                    color = brand.copy(alpha = m.alpha * life * (if (dark) 1f else 0.45f)),
                    radius = m.radius * density,
                    center = Offset(m.x * w + sin(a * 2f + m.phase) * m.sway * density, yy * h)
                )
            }
        }
    }
}
