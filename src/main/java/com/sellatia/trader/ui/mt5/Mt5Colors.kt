package com.sellatia.trader.ui.mt5

import androidx.compose.ui.graphics.Color

/** A named MT5 colour palette. */
data class Mt5Colors(
    val ink: Color,
    val header: Color,
    val surface: Color,
    val surfaceAlt: Color,
    /** Divider colour. */
    val rule: Color,
    /** Selected / highlighted row fill. */
    val selection: Color,

    /** Primary text. */
    val text: Color,
    /** Secondary / label text. */
    val dim: Color,
    /** Faint / tertiary text. */
    val faint: Color,

    /** Price up. */
    val up: Color,
    /** Price down. */
    val down: Color,
    /** Candle body for an up bar. */
    val bull: Color,
    /** Candle body for a down bar. */
    val bear: Color,
    val warning: Color,
    val accent: Color,
    /** Solid accent fill. */
    val accentFill: Color,
    /** Label on a solid [accentFill]. */
    val onAccentFill: Color,

    val chartGrid: Color,
    val crosshair: Color,
)
