/*
 * Defines two complete colour palettes and supplies one of them to composable UI through a
 * composition local. KavixConsoleTheme chooses the palette from a single light flag and provides
 * it to its content. Any composable below it reads the chosen palette through the K accessor,
 * which returns LocalKavixColors.current. Code that reads K outside any KavixConsoleTheme gets the
 * dark palette, because that is the local's default.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** The Kavix palette. */
data class KavixColors(
    val bg: Color,                    // app background
    val bgSoft: Color,
    val surface: Color,               // card surface
    val surfaceRaised: Color,
    val surfaceEdge: Color,
    val text: Color,                  // primary text
    val textSoft: Color,
    val textMuted: Color,
    val textFaint: Color,
    val accent: Color,
    val accentEdge: Color,
    val accentSurface: Color,
    val onAccent: Color,
    val positive: Color,
    val positiveSurface: Color,
    val negative: Color,
    val negativeSurface: Color,
    val negativeEdge: Color,
    val amber: Color,
    val amberSurface: Color,
    val violet: Color,
    val violetSurface: Color,
    val violetEdge: Color,
    val success: Color,
    val textStrong: Color,
    /** True for the light palette. */
    val isLight: Boolean,
)

/**
 * Dark palette, with isLight false; it is also the fallback when no theme has been provided.
 */
val KavixDark = KavixColors(
    bg              = Color(0xFF000000),
    bgSoft          = Color(0xFF111214),
    surface         = Color(0xFF111214),
    surfaceRaised   = Color(0xFF26282C),
    surfaceEdge     = Color(0xFF22343D),
    text            = Color(0xFFF4F8FA),
    textSoft        = Color(0xFFB0BEC5),
    textMuted       = Color(0xFF8496A0),
    textFaint       = Color(0xFF5C6D75),
    accent          = Color(0xFF3FD98A),
    accentEdge      = Color(0xFF14452C),
    accentSurface   = Color(0xFF082617),
    onAccent        = Color(0xFF02060A),
    positive        = Color(0xFF25C65E),
    positiveSurface = Color(0xFF0B2418),
    negative        = Color(0xFFFF5772),
    negativeSurface = Color(0xFF2A1418),
    negativeEdge    = Color(0xFF4A2028),
    amber           = Color(0xFFE8C15A),
    amberSurface    = Color(0xFF241D11),
    violet          = Color(0xFFA79BD6),
    violetSurface   = Color(0xFF15132A),
    violetEdge      = Color(0xFF2E2A50),
    success         = Color(0xFF16C05C),
    textStrong      = Color(0xFFFFFFFF),
    isLight         = false,
)

/**
 * Light palette, with the same fields as KavixDark and isLight true, so screens can switch
 * palettes without changing which fields they read.
 */
val KavixLight = KavixColors(
    bg              = Color(0xFFF5F6F8),
    bgSoft          = Color(0xFFFFFFFF),
    surface         = Color(0xFFFFFFFF),
    surfaceRaised   = Color(0xFFE6E8EC),
    surfaceEdge     = Color(0xFFC5D0D7),
    text            = Color(0xFF0B0F14),
    textSoft        = Color(0xFF44555E),
    textMuted       = Color(0xFF62747D),
    textFaint       = Color(0xFF7E9099),
    accent          = Color(0xFF0E7A43),
    accentEdge      = Color(0xFFA9D9BE),
    accentSurface   = Color(0xFFE7F2EC),
    onAccent        = Color(0xFFFFFFFF),
    positive        = Color(0xFF00593C),
    positiveSurface = Color(0xFFE4F5EA),
    negative        = Color(0xFFC3283F),
    negativeSurface = Color(0xFFFCE9EC),
    negativeEdge    = Color(0xFFEFC2CA),
    amber           = Color(0xFF8A6206),
    amberSurface    = Color(0xFFFBF1DC),
    violet          = Color(0xFF5B4A9E),
    violetSurface   = Color(0xFFEFECF9),
    violetEdge      = Color(0xFFD3CCEC),
    success         = Color(0xFF0E9C49),
    textStrong      = Color(0xFF0D1519),
    isLight         = true,
)

/**
 * compositionLocalOf tracks reads, so when the provided palette changes, only the composables that
 * read K recompose, not the whole tree.
 */
val LocalKavixColors = compositionLocalOf { KavixDark }

/**
 * With light true the content gets KavixLight; with light false it gets KavixDark. Toggling the
 * flag swaps every colour at once.
 */
@Composable
fun KavixConsoleTheme(light: Boolean, content: @Composable () -> Unit) {
    // The palette applies only inside content. A nested KavixConsoleTheme overrides it for its own
    // subtree only.
    CompositionLocalProvider(
        LocalKavixColors provides (if (light) KavixLight else KavixDark),
        content = content,
    )
}

/** Short accessor: `K.bg`, `K.text`, … */
val K: KavixColors @Composable get() = LocalKavixColors.current
