/*
 * Runs a step-by-step guided tour over the app. Modifiers on screen elements write each target's
 * window bounds into a shared registry, keyed by mark or tab. The overlay reads those bounds and
 * cuts a highlighted hole over the current step's target. Entries are rewritten on every layout
 * pass and removed when the anchoring element leaves composition, so only composed targets can be
 * found. Screens must get the same registry through LocalCoachRegistry as the one passed to the
 * overlay, or their anchors never reach it.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/**
 * In-app walkthrough ("coach marks"): screens register the window bounds of their targets in a
 * [CoachRegistry] via [coachMark] / [coachTab], and [CoachTourOverlay] dims the window and cuts a
 * hole around the current step's target. Targets that are not composed are simply absent from the
 * registry and the overlay then centres the card.
 */

/** Window bounds of the tour's targets, by mark and by tab; snapshot maps, so the overlay follows. */
class CoachRegistry {
    val marks = mutableStateMapOf<UserGuide.Mark, Rect>()
    val tabs = mutableStateMapOf<UserGuide.Tab, Rect>()
}

val LocalCoachRegistry = staticCompositionLocalOf<CoachRegistry?> { null }

/** Anchor an element as a Mark target. No-op when no registry is provided. */
fun Modifier.coachMark(mark: UserGuide.Mark): Modifier = composed {
    // Returning the plain Modifier installs no effect and no position callback, so anchoring costs
    // nothing when no registry is provided.
    val registry = LocalCoachRegistry.current ?: return@composed Modifier
    // Keyed on registry and mark, so a changed key disposes the old entry first. Removing the
    // entry on dispose keeps the stale bounds of a departed element from being highlighted.
    DisposableEffect(registry, mark) {
        onDispose { registry.marks.remove(mark) }
    }
    // Overwrites the entry on every layout pass, so scrolling or resizing keeps the bounds
    // current. Two elements with the same mark overwrite each other, and the last one positioned
    // wins.
    Modifier.onGloballyPositioned { registry.marks[mark] = it.boundsInWindow() }
}

/** Anchor an element as a Tab target. No-op when no registry is provided. */
fun Modifier.coachTab(tab: UserGuide.Tab): Modifier = composed {
    // Works like coachMark but writes into the tabs map. That map is the fallback target when a
    // step has no mark or its mark is not fully inside the overlay.
    val registry = LocalCoachRegistry.current ?: return@composed Modifier
    DisposableEffect(registry, tab) {
        onDispose { registry.tabs.remove(tab) }
    }
    Modifier.onGloballyPositioned { registry.tabs[tab] = it.boundsInWindow() }
}

/**
 * Reads targets from the registry argument, not from LocalCoachRegistry. onShowTab receives each
 * step's tab, and onFinish runs on Skip, Done, or back from the first step.
 */
@Composable
fun CoachTourOverlay(
    registry: CoachRegistry,
    onShowTab: (UserGuide.Tab) -> Unit,
    onFinish: () -> Unit,
    steps: List<UserGuide.Step> = UserGuide.tour,
) {
    // rememberSaveable keeps the current step across configuration changes.
    var index by rememberSaveable { mutableStateOf(0) }
    // steps must be non-empty: with an empty list the range 0..-1 is empty and coerceIn throws.
    // Otherwise the clamp covers an index saved for a longer list.
    val step = steps[index.coerceIn(0, steps.lastIndex)]
    // Remembered so the callbacks keep their identity across recompositions.
    val next: () -> Unit = remember(steps, onFinish) { { if (index < steps.lastIndex) index++ else onFinish() } }
    // Needs no keys because it only reads and writes index through its state.
    val back = remember { { if (index > 0) index-- } }

    // On the first step, system back ends the tour instead of doing nothing.
    val backAction = remember(back, onFinish) { { if (index > 0) back() else onFinish() } }
    BackHandler(onBack = backAction)

    // Runs on the first composition and on every index change, so the host switches to the step's
    // tab and its targets can register their bounds.
    LaunchedEffect(index) {
        onShowTab(step.tab)
    }

    // Overlay position in the window and its size, in px.
    var origin by remember { mutableStateOf(Offset.Zero) }
    var area by remember { mutableStateOf(Size.Zero) }

    val density = LocalDensity.current
    // Gap between the target and the hole edge, in px for the current density.
    val pad = with(density) { 8.dp.toPx() }

    /** Keep only targets lying fully inside the overlay area, translated to overlay coordinates. */
    val inArea: (Rect?) -> Rect? = remember {
        { r ->
            r?.translate(-origin)?.takeIf { o ->
                o.width > 1f && o.height > 1f && o.top >= 0f && o.bottom <= area.height &&
                    o.left >= 0f && o.right <= area.width
            }
        }
    }

    // Prefer the step's mark; fall back to its tab.
    val targetRect = step.mark?.let { inArea(registry.marks[it]) }
        ?: inArea(registry.tabs[step.tab])

    // Example at density 2, where pad is 16px: a target at (100,200)-(300,260) becomes a hole at
    // (84,184)-(316,276).
    val inflated = targetRect?.inflate(pad)
    // A damping ratio below 1 lets the hole edges overshoot slightly before settling.
    val spring = spring<Float>(dampingRatio = 0.85f, stiffness = 380f)
    // With no target, every edge animates to the area centre, collapsing the hole to a point. In a
    // 1080x2000 area, left and right head to x 540 and top and bottom to y 1000.
    val l by animateFloatAsState(inflated?.left ?: area.width / 2, spring, label = "l")
    val t by animateFloatAsState(inflated?.top ?: area.height / 2, spring, label = "t")
    val r by animateFloatAsState(inflated?.right ?: area.width / 2, spring, label = "r")
    val b by animateFloatAsState(inflated?.bottom ?: area.height / 2, spring, label = "b")

    val cornerPx = with(density) { 16.dp.toPx() }
    val accent = fxAccent
    val strokePx = with(density) { 2.dp.toPx() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // origin shifts window-space target bounds into this Box's coordinates inside
                // inArea. area bounds both the fit check and the centred fallback.
                origin = it.boundsInWindow().topLeft
                area = Size(it.size.width.toFloat(), it.size.height.toFloat())
            },
    ) {
        // Tapping anywhere on the scrim advances the tour.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                // Offscreen layer so the BlendMode.Clear hole only clears the scrim.
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .pointerInput(index) { detectTapGestures { next() } },
        ) {
            // Dims the whole layer first, then clears the hole out of it.
            drawRect(Color.Black.copy(alpha = 0.72f))
            // Clamp so the animated hole size never goes negative.
            if (inflated != null) {
                val holeSize = Size((r - l).coerceAtLeast(0f), (b - t).coerceAtLeast(0f))
                // The colour has no effect under BlendMode.Clear; only the shape's coverage erases
                // scrim pixels.
                drawRoundRect(
                    color = Color.Black,
                    topLeft = Offset(l, t),
                    size = holeSize,
                    cornerRadius = CornerRadius(cornerPx),
                    blendMode = BlendMode.Clear,
                )
                // Drawn after the clear, so the accent outline sits on the hole's edge instead of
                // being erased.
                drawRoundRect(
                    color = accent,
                    topLeft = Offset(l, t),
                    size = holeSize,
                    cornerRadius = CornerRadius(cornerPx),
                    style = Stroke(width = strokePx),
                )
            }
        }

        // Places the card on the side away from the hole. A hole centred below the middle puts the
        // card at the top, and with no target the card also goes to the top.
        val holeInLowerHalf = inflated == null || inflated.center.y > area.height / 2
        // The polite live region lets screen readers announce the card's changes as the step
        // advances.
        Column(
            modifier = Modifier
                .align(if (holeInLowerHalf) Alignment.TopCenter else Alignment.BottomCenter)
                .padding(
                    horizontal = 16.dp,
                    vertical = if (holeInLowerHalf) 70.dp else 96.dp,
                )
                .widthIn(max = 420.dp)
                .webCard(20.dp, 18.dp, accent.copy(alpha = 0.5f))
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows a 1-based position, so index 0 of 5 steps reads "1 of 5".
                Text(
                    "${index + 1} of ${steps.size}",
                    Modifier.weight(1f),
                    color = accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Ends the tour at once through onFinish, skipping the remaining steps.
                Text(
                    "Skip",
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable { onFinish() }.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = fxMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            AnimatedContent(
                targetState = step,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "coachStep",
            ) { shown ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(shown.title, color = fxText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text(shown.text, color = fxMuted, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One dot per step, so the row grows with the steps list.
                steps.indices.forEach { i ->
                    // Progress dot; the current step's dot is wider.
                    Box(
                        Modifier
                            .height(5.dp)
                            .width(if (i == index) 14.dp else 5.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (i == index) accent else fxBorder),
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Back is only faded on the first step, not disabled. Pressing it there does
                // nothing, because back ignores the press when index is already 0.
                WebButton("Back", primary = false, back, Modifier.weight(1f).graphicsLayer { alpha = if (index == 0) 0.45f else 1f })
                // On the last step the same next callback calls onFinish, which is why the label
                // switches to Done.
                WebButton(if (index == steps.lastIndex) "Done" else "Next", primary = true, next, Modifier.weight(1f))
            }
        }
    }
}
