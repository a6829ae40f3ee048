package com.sellatia.trader.core

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pure viewport model for the interactive candle chart. The chart always plots the LAST `visibleCount`
 * bars of the series, shifted back into history by [endOffset] — so "fixed candle size" means the bar
 * width never changes; what changes is how many bars (and how old a slice of price) fits the canvas.
 *
 * [visibleCount] is large = zoomed OUT (many bars), small = zoomed IN (zoom in by reducing it).
 * [endOffset] is bars hidden off the right edge; 0 = pinned to the latest bar.
 */
data class ChartViewport(
    val visibleCount: Int,
    val endOffset: Int = 0,
) {
    /**
     * The visible slice of a series of [total] bars, as a valid index range into that series.
     * Both the zoom level and the pan are clamped here, so callers may pass raw/stale values and a
     * [total] that changed since the viewport was built without ever indexing out of range.
     * Empty series → empty range.
     */
    fun range(total: Int): IntRange {
        if (total <= 0) return IntRange.EMPTY
        // The count is capped at the series length. With visibleCount 100 and total 30, the range
        // is 0 until 30.
        val count = visibleCount.coerceIn(1, total)
        val maxOffset = (total - count).coerceAtLeast(0)
        // The offset is clamped against the clamped count. With total 100, count 20 and endOffset
        // 5, maxOffset is 80, end is 95 and the range is 75..94.
        val offset = endOffset.coerceIn(0, maxOffset)
        val end = total - offset
        return (end - count) until end
    }

    /** True when showing the most recent bar (offset is zero). */
    fun atLatest(total: Int): Boolean = range(total).last == total - 1

    /**
     * Pan by [deltaPx] horizontal drag, where one candle slot is [stepPx] wide. Dragging right (positive
     * delta) scrolls back into history → larger offset. Returns a clamped copy; no-op for a non-positive
     * step or an empty series.
     */
    fun panned(deltaPx: Float, stepPx: Float, total: Int): ChartViewport {
        if (stepPx <= 0f || total <= 0) return this
        // Drags under half a slot round to zero and return this unchanged. With deltaPx 24 and
        // stepPx 10, the view moves 2 candles.
        val candles = (deltaPx / stepPx).roundToInt()
        if (candles == 0) return this
        // This uses the same clamping as range(), so the stored offset never exceeds what range()
        // would allow.
        val count = visibleCount.coerceIn(1, total)
        val maxOffset = (total - count).coerceAtLeast(0)
        return copy(endOffset = (endOffset + candles).coerceIn(0, maxOffset))
    }

    /**
     * Zoom by [factor] (>1 zooms in, <1 zooms out) about a horizontal pinch [anchorFraction] (0=left,
     * 1=right), so the candle under the fingers stays put while the span around it grows/shrinks.
     *
     * The anchor is converted to the share of the visible span to its right (`1 - anchor`), so a pinch on
     * the RIGHT anchors the newest candle. Clamped to [[minVisible],[maxVisible]] (also ≤ [total]) and to
     * the valid offset range for the new span.
     */
    fun zoomed(factor: Float, anchorFraction: Float, total: Int, minVisible: Int = MIN_VISIBLE, maxVisible: Int = MAX_VISIBLE): ChartViewport {
        // A factor of 1 changes nothing, and a non-positive factor would give a negative or
        // undefined count.
        if (factor <= 0f || factor == 1f || total <= 0) return this
        val oldCount = visibleCount.coerceIn(1, total)
        // Both bounds are capped at total, so a series shorter than minVisible shows every bar.
        // minVisible must not exceed maxVisible, or coerceIn throws. With oldCount 60 and factor
        // 1.5, newCount is 40.
        val newCount = (oldCount / factor).roundToInt().coerceIn(minVisible.coerceAtMost(total), maxVisible.coerceAtMost(total))
        if (newCount == oldCount) return this
        // Bars to the right of the anchor (newer side), before and after the zoom.
        val rightBefore = oldCount * (1f - anchorFraction.coerceIn(0f, 1f))
        val rightAfter = newCount * (1f - anchorFraction.coerceIn(0f, 1f))
        // Keep that bar fixed: the offset must absorb the change in its right-distance.
        val newOffset = (endOffset + (rightBefore - rightAfter)).roundToInt()
        val maxOffset = (total - newCount).coerceAtLeast(0)
        return ChartViewport(newCount, newOffset.coerceIn(0, maxOffset))
    }

    /** Snap back to the default window pinned to the latest bar. */
    fun reset(defaultVisible: Int): ChartViewport = ChartViewport(defaultVisible, 0)

    companion object {
        // Zoom limits: fewest and most bars kept visible.
        const val MIN_VISIBLE = 8
        const val MAX_VISIBLE = 240

        /**
         * The chart claims a drag only when it is clearly more horizontal than vertical
         * (`|dx| >= slop` AND `|dx| > 1.2 * |dy|`); otherwise the drag is left to the parent.
         */
        fun claimsHorizontal(dx: Float, dy: Float, slopPx: Float): Boolean {
            val ax = abs(dx)
            // The 1.2 ratio claims drags within about 40° of horizontal. Because the test is
            // strict, a purely vertical drag is never claimed.
            return ax >= slopPx && ax > 1.2f * abs(dy)
        }
    }
}
