package com.sellatia.trader.ui.mt5

/**
 * Remembers how a price panel was mapped onto the screen, so a screen y
 * can be read back as a price.
 */
class DrawnScale {
    private var top = 0.0
    private var span = 1.0
    private var height = 0f

    /** Records the scale, y=0 mapping to [top]. */
    fun record(top: Double, span: Double, height: Float) {
        this.top = top
        this.span = span
        this.height = height
    }

    /** Price under a given screen y. Null before the first draw. */
    fun priceAt(y: Float): Double? {
        // Height stays 0 until the first record, so this also keeps the division below from
        // running on a zero height.
        if (height <= 0f || span <= 0.0) return null
        // Not clamped. With top 110, span 20 and height 200, y 50 reads 105; y beyond 0..height
        // extrapolates past the drawn range.
        return top - (y / height) * span
    }
}
