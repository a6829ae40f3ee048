/*
 * Defines the market regimes; each pairs a display label with a one-line description of how price
 * behaves and how models or sizing respond.
 */
package com.sellatia.trader.core

/** The character of the current tape. */
enum class MarketRegime(val label: String, val description: String) {
    STRONG_TREND("Strong trend", "Directional flow — trend and breakout models lead"),
    TREND("Trending", "Mild directional bias with pullbacks"),
    RANGE("Ranging", "Two-way price action — fade the extremes"),
    QUIET("Quiet", "Compressed volatility — waiting for expansion"),
    VOLATILE("Volatile", "Expanded ranges — size down, widen stops"),
}
