/*
 * Draws the brand mark and the pieces built around it with Compose. The mark is three stroked
 * vector paths laid out in a 200-unit square viewport and scaled to the canvas. drawKavixMark
 * reveals each stroke over its own overlapping slice of a 0 to 1 progress value. KavixMark and
 * KavixMarkAnimated are thin Canvas wrappers over drawKavixMark, and KavixWordmark places the mark
 * beside text. KavixAppBadge does not use the vector mark: it shows a themed bitmap on a tile,
 * with an optional pulsing glow and a sweeping gloss.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.R
import com.sellatia.trader.ui.fxIsDark

/**
 * Path data is in viewport units; the stroke width for each path is paired with it in
 * MARK_STROKES.
 */
private const val ARM = "M192 14 L62 102 L192 190"   // thick, squarely capped
private const val HOOK = "M92 26 A30 30 0 1 0 58 84" // open arc
private const val SWEEP = "M22 186 C58 126 116 104 166 130" // sweep, round cap

/**
 * Parsed once on first access. The list order must match MARK_WINDOWS and the index checks in
 * drawKavixMark: index 0 is the green arm and index 2 gets the round cap. The Float is the stroke
 * width in viewport units.
 */
private val MARK_STROKES: List<Pair<Path, Float>> by lazy {
    listOf(
        PathParser().parsePathString(ARM).toPath() to 44f,
        PathParser().parsePathString(HOOK).toPath() to 34f,
        PathParser().parsePathString(SWEEP).toPath() to 38f,
    )
}
// Progress window (start, end) in which each stroke draws in.
private val MARK_WINDOWS = listOf(0f to 0.5f, 0.3f to 0.75f, 0.5f to 1f)

/**
 * The "K" mark drawn from vector strokes at any size. [green] colours the arm;
 * [counter] colours the hook and the sweep.
 */
@Composable
fun KavixMark(
    size: Dp = 28.dp,
    green: Color = K.brand,
    counter: Color = K.markCounter,
    modifier: Modifier = Modifier,
) {
    // Uses the default progress of 1, so every stroke is drawn whole.
    Canvas(modifier.size(size)) { drawKavixMark(green, counter) }
}

/**
 * App-icon tile: the logo bitmap on a rounded tile, with a glow behind it and a
 * gloss sweep across it while [animated] and motion isn't reduced.
 */
@Composable
fun KavixAppBadge(size: Dp = 32.dp, modifier: Modifier = Modifier, animated: Boolean = false) {
    val dark = fxIsDark
    val brand = Color(0xFF25C65E)
    // This flag decides whether an infinite transition is created at all; otherwise both values
    // come from fixed states.
    val live = animated && !rememberReducedMotion()
    val glow: State<Float>
    val gloss: State<Float>
    if (live) {
        val t = rememberInfiniteTransition("kavix-badge")
        glow = t.animateFloat(
            0.28f,
            0.55f,
            infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "glow",
        )
        // Sweep across in 1300 ms, then hold off the tile for the rest of the 3200 ms cycle.
        gloss = t.animateFloat(
            -1f,
            2f,
            infiniteRepeatable(
                keyframes {
                    durationMillis = 3200
                    (-1f) at 0
                    // At 2 the band centre sits at 2w, so the band spans 1.6w to 2.4w and is
                    // entirely off the tile while the value is held.
                    2f at 1300 using FastOutSlowInEasing
                    2f at 3200
                },
            ),
            label = "gloss",
        )
    } else {
        // With motion reduced but animation requested, the glow stays at a steady 0.4. With
        // animation not requested it is 0, which skips the glow draw. Gloss parked at -1 keeps the
        // sweep off.
        glow = remember(animated) { mutableFloatStateOf(if (animated) 0.4f else 0f) }
        gloss = remember { mutableFloatStateOf(-1f) }
    }
    val shape = RoundedCornerShape(23)
    // A thinner border on small badges, so the edge doesn't overpower a tile under 48 dp.
    val stroke = if (size >= 48.dp) 1.dp else 0.75.dp
    Box(
        modifier
            .size(size)
            .drawBehind {
                val g = glow.value
                if (g > 0f) {
                    // The radius is 0.86 of the shorter side, so on a 32 dp badge it is about 27.5
                    // dp. Because the outer box is not clipped, this reaches well past the 16 dp
                    // half-width and haloes the tile.
                    val radius = this.size.minDimension * 0.86f
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(brand.copy(g), Color.Transparent),
                            center = center,
                            radius = radius,
                        ),
                        radius = radius,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(size)
                .clip(shape)
                .background(if (dark) Color.Black else Color.White)
                .border(stroke, if (dark) Color.White.copy(alpha = 0.12f) else Color(0xFFCBD5E1), shape)
                // Diagonal gloss sweep over the tile.
                .drawWithContent {
                    drawContent()
                    val gl = gloss.value
                    // -1 is the parked value, so the gradient is skipped entirely when the sweep
                    // is idle.
                    if (gl > -1f) {
                        val w = this.size.width
                        // The gloss value is the band centre measured in tile widths. For example,
                        // at 0.5 on a 100 px tile the centre is 50 and the gradient runs from (10,
                        // 0) to (90, height).
                        val center = gl * w
                        val tint = if (dark) Color.White.copy(alpha = 0.34f) else brand.copy(alpha = 0.22f)
                        drawRect(
                            brush = Brush.linearGradient(
                                colors = listOf(Color.Transparent, tint, Color.Transparent),
                                start = Offset(center - w * 0.4f, 0f),
                                end = Offset(center + w * 0.4f, this.size.height),
                            ),
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Theme-specific logo bitmap.
            Image(
                bitmap = ImageBitmap.imageResource(
                    if (dark) R.drawable.kavix_mark_dark else R.drawable.kavix_mark_light,
                ),
                contentDescription = "KAVIX AI logo",
                modifier = Modifier.size(size * 0.62f),
                filterQuality = FilterQuality.High,
            )
        }
    }
}

/** Draws the mark into the current [DrawScope] (a (0,0,200,200)-viewport). */
fun DrawScope.drawKavixMark(green: Color, counter: Color, progress: Float = 1f) {
    // Fits the 200-unit viewport to the shorter side. For example, a 56 px canvas gives 0.28. On a
    // non-square canvas the mark stays anchored at the top-left.
    val s = size.minDimension / 200f
    scale(s, s, Offset.Zero) {
        // Cuts off any stroke width that spills past the viewport edges after scaling.
        clipRect(0f, 0f, 200f, 200f) {
            MARK_STROKES.forEachIndexed { i, (path, w) ->
                val (a, b) = MARK_WINDOWS[i]
                // Maps the overall progress into this stroke's window. For example, at progress
                // 0.4, stroke 0 gets 0.4/0.5 = 0.8, stroke 1 gets 0.1/0.45 ≈ 0.22, and stroke 2
                // gets -0.2, which clamps to 0 and is skipped.
                val seg = ((progress - a) / (b - a)).coerceIn(0f, 1f)
                if (seg <= 0f) return@forEachIndexed
                // A finished stroke reuses the parsed path directly, avoiding a measure and copy.
                val drawPath = if (seg >= 1f) {
                    path
                } else {
                    val out = Path()
                    val pm = PathMeasure().apply { setPath(path, false) }
                    // Extracts the leading fraction of the path's length into a fresh Path,
                    // beginning with a move so the partial stroke starts at the path origin.
                    pm.getSegment(0f, pm.length * seg, out, true)
                    out
                }
                // Only the arm takes the green colour; the other two strokes share the counter
                // colour.
                val c = if (i == 0) green else counter
                drawPath(
                    path = drawPath,
                    color = c,
                    style = Stroke(
                        width = w,
                        cap = if (i == 2) StrokeCap.Round else StrokeCap.Butt,
                        join = StrokeJoin.Miter,
                    ),
                )
            }
        }
    }
}

/** Draws the mark partly stroked, by [progress] from 0 to 1. */
@Composable
fun KavixMarkAnimated(size: Dp, progress: Float, green: Color, counter: Color, modifier: Modifier = Modifier) {
    // Because each stroke is clamped to its window, a progress of 0 or below draws nothing and a
    // progress of 1 or above draws the full mark.
    Canvas(modifier.size(size)) { drawKavixMark(green, counter, progress) }
}

/** Horizontal lockup: the mark + "KAVIX AI" in all-caps, Black, tracked type,
 *  with "AI" in the brand colour. */
@Composable
fun KavixWordmark(markSize: Dp = 26.dp, textSize: Int = 17, modifier: Modifier = Modifier) {
    // The mark and text are centred vertically against each other, so their differing heights line
    // up on a shared midline.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        KavixMark(markSize)
        Spacer(Modifier.width(9.dp))
        Text(
            "KAVIX",
            color = K.ink,
            fontSize = textSize.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp,
        )
        // "AI" is a separate Text so it can carry the brand colour while keeping the same size,
        // weight and tracking as "KAVIX".
        Spacer(Modifier.width(5.dp))
        Text(
            "AI",
            color = K.brand,
            fontSize = textSize.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp,
        )
    }
}
