package com.sellatia.trader.ui.kavix

/**
 * One drifting particle: position, speed, sway, phase, size and opacity.
 */
internal class Mote(
    val x: Float,
    val y: Float,
    val speed: Float,
    val sway: Float,
    val phase: Float,
    val radius: Float,
    val alpha: Float,
)
