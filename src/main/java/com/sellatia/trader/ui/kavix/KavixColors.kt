package com.sellatia.trader.ui.kavix

import androidx.compose.ui.graphics.Color

/**
 * Kavix palette.
 */
data class KavixColors(
    val ground: Color,
    val raised: Color,
    val panel: Color,
    val line: Color,
    val lineStrong: Color,

    val ink: Color,
    val inkMuted: Color,
    val inkFaint: Color,
    val inkDim: Color,

    val accent: Color,
    val accentDim: Color,
    val accentWash: Color,
    val onAccent: Color,       // text ON the accent

    val bull: Color,
    val bullWash: Color,
    val bear: Color,
    val bearWash: Color,
    val bearLine: Color,
    val warn: Color,
    val warnWash: Color,

    val paperInk: Color,       // on paper
    val paperWash: Color,
    val paperLine: Color,

    val brand: Color,
    val markCounter: Color,
    val isLight: Boolean,
)
