/*
 * Defines a palette of named color roles with one dark and one light instance, and hands the
 * chosen one down the Compose tree through a composition local. KavixConsoleTheme picks an
 * instance from its flag and provides it, and any composable below reads it through K. K's getter
 * is @Composable, so it can only be read during composition. Outside any provider, reads fall back
 * to KavixDark. Because the local is made with compositionLocalOf, a palette change recomposes
 * only the places that read it.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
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

/** Dark console palette: graphite ground, green accent. */
val KavixDark = KavixColors(
    ground = Color(0xFF000000), raised = Color(0xFF111214), panel = Color(0xFF26282C),
    line = Color(0xFF22343D), lineStrong = Color(0xFF35505C),
    ink = Color(0xFFF4F8FA), inkMuted = Color(0xFFB0BEC5), inkFaint = Color(0xFF8496A0), inkDim = Color(0xFF5C6D75),
    accent = Color(0xFF3FD98A), accentDim = Color(0xFF14452C), accentWash = Color(0xFF082617), onAccent = Color(0xFF02060A),
    bull = Color(0xFF25C65E), bullWash = Color(0xFF0B2418),
    bear = Color(0xFFFF5772), bearWash = Color(0xFF2A1418), bearLine = Color(0xFF4A2028),
    warn = Color(0xFFE8C15A), warnWash = Color(0xFF241D11),
    paperInk = Color(0xFFA79BD6), paperWash = Color(0xFF15132A), paperLine = Color(0xFF2E2A50),
    brand = Color(0xFF25C65E), markCounter = Color(0xFFFFFFFF), isLight = false,
)

/** Light console palette: every role paired with [KavixDark]. */
val KavixLight = KavixColors(
    ground = Color(0xFFF5F6F8), raised = Color(0xFFFFFFFF), panel = Color(0xFFE6E8EC),
    line = Color(0xFFC5D0D7), lineStrong = Color(0xFF9AAAB3),
    ink = Color(0xFF0B0F14), inkMuted = Color(0xFF44555E), inkFaint = Color(0xFF62747D), inkDim = Color(0xFF7E9099),
    accent = Color(0xFF0E7A43), accentDim = Color(0xFFA9D9BE), accentWash = Color(0xFFE7F2EC), onAccent = Color(0xFFFFFFFF),
    bull = Color(0xFF00593C), bullWash = Color(0xFFE4F5EA),
    bear = Color(0xFFC3283F), bearWash = Color(0xFFFCE9EC), bearLine = Color(0xFFEFC2CA),
    warn = Color(0xFF8A6206), warnWash = Color(0xFFFBF1DC),
    paperInk = Color(0xFF5B4A9E), paperWash = Color(0xFFEFECF9), paperLine = Color(0xFFD3CCEC),
    brand = Color(0xFF0E9C49), markCounter = Color(0xFF0D1519), isLight = true,
)

/** Outside a [KavixConsoleTheme], K reads the dark palette. */
val LocalKavixColors = compositionLocalOf { KavixDark }

/**
 * Nesting this theme inside another overrides the palette for the inner subtree only, so one panel
 * can be light while the rest stays dark.
 */
@Composable
fun KavixConsoleTheme(light: Boolean, content: @Composable () -> Unit) {
    // light = true provides KavixLight, false provides KavixDark; flipping the flag recomposes
    // every K reader inside content.
    CompositionLocalProvider(LocalKavixColors provides (if (light) KavixLight else KavixDark), content = content)
}

/** Short accessor: `K.ground`, `K.ink`, … */
val K: KavixColors @Composable get() = LocalKavixColors.current
