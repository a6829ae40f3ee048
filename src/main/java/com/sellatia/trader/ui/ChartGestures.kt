package com.sellatia.trader.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.sellatia.trader.core.ChartViewport
import kotlin.math.abs

/**
 * Chart viewport gestures.
 *
 *  - Horizontal drag pans through time in whole-candle steps. The pan is
 *    incremental (`newViewport = f(current)`); [viewport] is read again
 *    on every event.
 *  - Two-finger pinch zooms about the pinch centroid; the event's zoom
 *    factor is already incremental.
 *  - A vertical drag is left to the parent — the gesture is only claimed
 *    once [ChartViewport.claimsHorizontal] accepts the movement.
 *
 * Pointer changes are not consumed until the gesture has been claimed.
 */
internal fun Modifier.chartGestures(
    viewport: () -> ChartViewport,
    total: () -> Int,
    stepPx: () -> Float,
    plotWidthPx: () -> Float,
    onViewport: (ChartViewport) -> Unit,
): Modifier = pointerInput(Unit) {
    val touchSlop = viewConfiguration.touchSlop
    awaitEachGesture {
        // Also starts on a down that a child already consumed, so the chart still sees presses
        // that begin on inner content.
        val down = awaitFirstDown(requireUnconsumed = false)
        // null = undecided, true = we own this gesture, false = give to parent
        var claim: Boolean? = null
        var startX = down.position.x
        var pannedPx = 0f

        while (true) {
            val event = awaitPointerEvent()
            val changes = event.changes.filter { it.pressed }
            // No pressed pointers means every finger has lifted, so the gesture ends.
            if (changes.isEmpty()) break

            if (claim == false) {
                // Vertical gesture — wait for finger up, don't consume.
                continue
            }

            if (changes.size >= 2) {
                // Pinch — always claim. Compute zoom + anchor about centroid.
                val zoom = event.calculateZoom()
                val centroid = event.calculateCentroid(useCurrent = true)
                // Floor of 1px avoids dividing by zero when the plot has no width yet.
                val plot = plotWidthPx().coerceAtLeast(1f)
                val anchorFrac = (centroid.x / plot).coerceIn(0f, 1f)
                // A factor of exactly 1 changes nothing, and a non-positive factor cannot be
                // applied as a zoom.
                if (zoom != 1f && zoom > 0f) {
                    onViewport(viewport().zoomed(zoom, anchorFrac, total()))
                }
                // Drop any leftover fraction so a partial pan from before the pinch does not fire
                // after it.
                pannedPx = 0f
                // Use 2-finger centroid for the next single-finger pan if
                // the user lifts one finger mid-pinch.
                startX = centroid.x
                event.changes.forEach { it.consume() }
                claim = true
            } else {
                val change = changes.first()
                if (claim == null) {
                    val totalDx = change.position.x - down.position.x
                    val totalDy = change.position.y - down.position.y
                    if (!ChartViewport.claimsHorizontal(totalDx, totalDy, touchSlop)) {
                        if (abs(totalDy) >= touchSlop) {
                            claim = false // vertical scroll — release
                        }
                        // else: still within slop, keep watching
                        continue
                    }
                    claim = true
                    // Restart the pan origin at the claim point, so the movement spent crossing
                    // the slop is not applied as a pan.
                    startX = change.position.x
                }
                val step = stepPx()
                val dx = change.position.x - startX
                startX = change.position.x
                pannedPx += dx
                // With no positive step width the movement still accumulates, but nothing pans.
                if (step > 0f) {
                    // Pan only by whole candles; the remainder carries over
                    // to the next event.
                    val candleDelta = (pannedPx / step).toInt()
                    if (candleDelta != 0) {
                        onViewport(
                            viewport().panned(candleDelta * step, step, total())
                        )
                        pannedPx -= candleDelta * step
                    }
                }
                event.changes.forEach { it.consume() }
            }
        }
    }
}
