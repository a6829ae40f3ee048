/*
 * Holds the app palette as top-level Compose snapshot state, plus a KavixTheme composable that
 * rewrites that state for a light or dark choice before drawing its content. On each composition
 * KavixTheme turns the preference into a dark flag. It then writes the accent, button, gold, bull
 * and bear tokens, the web tokens through applyWebTokens, and the surface and text tokens through
 * applyKavixColors. Only after those writes does it build the dark Material scheme from the
 * tokens, provide the matching Mt5 palette and apply the shared Inter typography around the
 * content. The helpers at the end read the tokens at call time, so their results follow the
 * current theme.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sellatia.trader.R
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.AgentPackage
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.ui.mt5.LocalMt5Colors
import com.sellatia.trader.ui.mt5.Mt5DarkColors
import com.sellatia.trader.ui.mt5.Mt5LightColors

/* ── Theme tokens — mutable, flipped by the theme toggle ── */
var fxBackground by mutableStateOf(Color(0xFFF5F6F8))
/**
 * The initial values below hold only until KavixTheme first composes and overwrites them;
 * composables that read any of these vars recompose when it is reassigned.
 */
var fxSurface    by mutableStateOf(Color(0xFFFFFFFF))
var fxSurfaceAlt by mutableStateOf(Color(0xFFF2F3F5))
var fxBorder     by mutableStateOf(Color(0xFFE6E8EC))
var fxText       by mutableStateOf(Color(0xFF0B0F14))
var fxMuted      by mutableStateOf(Color(0xFF6B7280))
var fxFaint      by mutableStateOf(Color(0xFF9CA3AF))
var fxGold       by mutableStateOf(Color(0xFFF5C451))
var fxAccent     by mutableStateOf(Color(0xFF0F7A3D))
/**
 * Written only when the resolved theme actually flips, so readers of this flag recompose once per
 * toggle.
 */
var fxIsDark     by mutableStateOf(false)
var FxButton     by mutableStateOf(Color(0xFF12934A))
/**
 * A plain val, so it is the same in both themes; it feeds tertiary in both color schemes, the
 * AI_CUSTOM package color and the end stop of the brand gradient.
 */
val fxViolet = Color(0xFF168CFF)   // custom-agent accent
var fxBull       by mutableStateOf(Color(0xFF16A34A))
var fxBear       by mutableStateOf(Color(0xFFDC2626))
/**
 * These getters re-read fxBull and fxGold on every access, so they follow the theme toggle without
 * state of their own.
 */
val fxToneGood: Color get() = fxBull
val FxWarn: Color get() = fxGold

/* ── web tokens (theme-resolved) ── */
var fxField        by mutableStateOf(Color(0xFF071220))
/**
 * All of these are overwritten by applyWebTokens on the first KavixTheme composition, so the
 * initial values here are never shown once the theme is applied.
 */
var fxFieldLine    by mutableStateOf(Color(0xFF29405B))
var FxChip         by mutableStateOf(Color(0xFF0C1B2E))
var fxChipInk      by mutableStateOf(Color(0xFFB8C7D7))
var fxSelected     by mutableStateOf(Color(0xFF0D3428))
var fxCard         by mutableStateOf(Color(0xFF0E1C30))
var FxCardB        by mutableStateOf(Color(0xFF091422))
var FxHeroA        by mutableStateOf(Color(0xFF10243D))
var FxHeroB        by mutableStateOf(Color(0xFF06111F))
var fxAccentDeep   by mutableStateOf(Color(0xFF12934A))
var fxBrandInk     by mutableStateOf(Color(0xFF04120C))
var fxBlue         by mutableStateOf(Color(0xFF4DA3FF))
var fxAmberSoft    by mutableStateOf(Color(0xFF30240D))
var fxAmberLine    by mutableStateOf(Color(0xFF6C5123))
var FxNavBg        by mutableStateOf(Color(0xF2081321))
var FxGlow         by mutableStateOf(Color.Transparent)

private val KavixColorScheme = darkColorScheme(
    primary = fxAccent, onPrimary = Color(0xFF04120C),
    secondary = fxBull, onSecondary = Color(0xFF04120C),
    tertiary = fxViolet,
    background = fxBackground, onBackground = fxText,
    surface = fxSurface, onSurface = fxText,
    surfaceVariant = fxSurfaceAlt, onSurfaceVariant = fxMuted,
    error = fxBear, outline = fxBorder
)

/**
 * Built once from KavixLight constants rather than from the mutable tokens, so Material components
 * in light mode keep these colors whatever the tokens later hold.
 */
private val KavixLightColorScheme = lightColorScheme(
    primary = Color(KavixLight.BUTTON), onPrimary = Color.White,
    secondary = Color(0xFF0F7A3D),
    tertiary = fxViolet,
    background = Color(KavixLight.BACKGROUND), onBackground = Color(KavixLight.TEXT),
    surface = Color.White, onSurface = Color(KavixLight.TEXT),
    surfaceVariant = Color(KavixLight.SURFACE_ALT), onSurfaceVariant = Color(KavixLight.MUTED),
    error = Color(KavixLight.LOSS), outline = Color(KavixLight.BORDER)
)

/* Inter in every weight; Black reuses the ExtraBold font file. */
val interFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
    Font(R.font.inter_extrabold, FontWeight.ExtraBold),
    Font(R.font.inter_extrabold, FontWeight.Black),
)

/* App-wide type scale. */
private val KavixTypography = Typography(
    displayLarge   = TextStyle(fontSize = 44.sp, lineHeight = 48.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = KavixType.tight),
    displayMedium  = TextStyle(fontSize = 36.sp, lineHeight = 42.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = KavixType.tight),
    displaySmall   = TextStyle(fontSize = 32.sp, lineHeight = 38.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = KavixType.tight),
    headlineLarge  = TextStyle(fontSize = 30.sp, lineHeight = 38.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = KavixType.tight),
    headlineMedium = TextStyle(fontSize = 26.sp, lineHeight = 32.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = KavixType.snug),
    headlineSmall  = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = KavixType.snug),
    titleLarge     = TextStyle(fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = KavixType.snug),
    titleMedium    = TextStyle(fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, letterSpacing = 0.sp),
    titleSmall     = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, letterSpacing = 0.sp),
    bodyLarge      = TextStyle(fontSize = 15.sp, lineHeight = 24.sp, fontWeight = FontWeight.Normal, fontFamily = interFamily, letterSpacing = 0.sp),
    bodyMedium     = TextStyle(fontSize = 15.sp, lineHeight = 24.sp, fontWeight = FontWeight.Normal, fontFamily = interFamily, letterSpacing = 0.sp),
    bodySmall      = TextStyle(fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium, fontFamily = interFamily, letterSpacing = 0.sp),
    labelLarge     = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = 0.sp),
    labelMedium    = TextStyle(fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = interFamily, letterSpacing = 0.sp),
    labelSmall     = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.ExtraBold, fontFamily = interFamily, letterSpacing = KavixType.pillTracking)
)

/* Picks the dark or the light ARGB value. */
private fun pickColor(dark: Boolean, d: Long, l: Long): Color = if (dark) Color(d) else Color(l)

/* Theme-resolved web tokens; each state is only written when its value changes. */
private fun applyWebTokens(dark: Boolean) {
    // Each line takes the first ARGB value when dark is true and the second otherwise; for
    // example, applyWebTokens(true) sets fxField to 0xFF0C1016, and applyWebTokens(false) sets it
    // to 0xFFFFFFFF.
    pickColor(dark, 0xFF0C1016, 0xFFFFFFFF).let { if (fxField != it) fxField = it }
    pickColor(dark, 0xFF263040, 0xFFC8D6E5).let { if (fxFieldLine != it) fxFieldLine = it }
    pickColor(dark, 0xFF141A23, 0xFFF1F5F9).let { if (FxChip != it) FxChip = it }
    pickColor(dark, 0xFFC9D1DC, 0xFF344054).let { if (fxChipInk != it) fxChipInk = it }
    pickColor(dark, 0xFF0F2A1C, KavixLight.SELECTED).let { if (fxSelected != it) fxSelected = it }
    pickColor(dark, 0xFF141A23, 0xFFFFFFFF).let { if (fxCard != it) fxCard = it }
    pickColor(dark, 0xFF0F141B, 0xFFF6F6F9).let { if (FxCardB != it) FxCardB = it }
    pickColor(dark, 0xFF141A23, 0xFFFFFFFF).let { if (FxHeroA != it) FxHeroA = it }
    pickColor(dark, 0xFF0C1016, 0xFFE9F7EF).let { if (FxHeroB != it) FxHeroB = it }
    pickColor(dark, 0xFF00A24A, 0xFF0B6A33).let { if (fxAccentDeep != it) fxAccentDeep = it }
    pickColor(dark, 0xFF04120C, 0xFFFFFFFF).let { if (fxBrandInk != it) fxBrandInk = it }
    pickColor(dark, 0xFF3B8BFF, 0xFF1565C0).let { if (fxBlue != it) fxBlue = it }
    pickColor(dark, 0xFF2A2108, 0xFFFFF6E5).let { if (fxAmberSoft != it) fxAmberSoft = it }
    pickColor(dark, 0xFF5C4810, 0xFFEFD8A6).let { if (fxAmberLine != it) fxAmberLine = it }
    pickColor(dark, 0xF207090C, 0xF7FFFFFF).let { if (FxNavBg != it) FxNavBg = it }
    // Both arguments are equal, so FxGlow ends up transparent in either theme.
    pickColor(dark, 0x00000000, 0x00000000).let { if (FxGlow != it) FxGlow = it }
}

/* Swaps the mutable palette tokens for the chosen theme;
   ThemePreference.SYSTEM follows isSystemInDarkTheme(). */
@Composable
fun KavixTheme(
    preference: ThemePreference = ThemePreference.SYSTEM,
    content: @Composable () -> Unit
) {
    // The when is exhaustive over ThemePreference; for SYSTEM, isSystemInDarkTheme() is read
    // during composition, so a change to the device setting recomposes this theme and reapplies
    // the tokens.
    val dark = when (preference) {
        ThemePreference.DARK -> true
        ThemePreference.LIGHT -> false
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
    }
    // With dark true this sets fxAccent to 0xFF00C85A. kavixDarkScheme then uses it as primary,
    // and packageColor returns it for AI_DAILY_TRADER.
    fxAccent = if (dark) Color(0xFF00C85A) else Color(KavixLight.ACCENT)
    if (fxIsDark != dark) fxIsDark = dark
    FxButton = if (dark) Color(0xFF00C85A) else Color(KavixLight.BUTTON)
    // fxGold is not passed into either color scheme, so only direct readers of the token see the
    // change.
    fxGold   = Color(if (dark) 0xFFF5B300 else KavixLight.GOLD)
    // fxBull becomes secondary in the dark scheme and is what pnlColor returns for positive values
    // and packageColor returns for AI_GUARD.
    fxBull   = if (dark) Color(0xFF00C85A) else Color(0xFF0F7A3D)
    // fxBear becomes error in the dark scheme and is what pnlColor returns for negative values.
    fxBear   = Color(if (dark) 0xFFFF4D5E else KavixLight.LOSS)
    // The web tokens are independent of the palette written next, so their relative order does not
    // matter; both groups must be written before content() runs.
    applyWebTokens(dark)

    // These palette writes must come before the MaterialTheme call below, because
    // kavixDarkScheme() reads fxBackground, fxSurface, fxText and the rest at the moment it is
    // called.
    if (dark) {
        // Dark palette; these values become the background, surface and text roles of
        // kavixDarkScheme() below.
        applyKavixColors(
            background = Color(0xFF07090C),
            surface    = Color(0xFF0F141B),
            surfaceAlt = Color(0xFF141A23),
            border     = Color(0xFF1C2430),
            text       = Color(0xFFE8EDF5),
            muted      = Color(0xFF8A93A6),
            faint      = Color(0xFF6B7486)
        )
    } else {
        // Light palette from KavixLight; KavixLightColorScheme does not read these tokens, so only
        // direct readers of fxBackground and the rest see them.
        applyKavixColors(
            background = Color(KavixLight.BACKGROUND),
            surface    = Color(KavixLight.SURFACE),
            surfaceAlt = Color(KavixLight.SURFACE_ALT),
            border     = Color(KavixLight.BORDER),
            text       = Color(KavixLight.TEXT),
            muted      = Color(KavixLight.MUTED),
            faint      = Color(KavixLight.FAINT)
        )
    }

    // The Mt5 palette is chosen from the same dark flag as the tokens, so both palettes switch
    // together.
    CompositionLocalProvider(
        LocalMt5Colors provides if (dark) Mt5DarkColors else Mt5LightColors,
    ) {
        // In dark mode the scheme is rebuilt on every composition from the freshly written tokens;
        // typography is the same in both themes.
        MaterialTheme(
            colorScheme = if (dark) kavixDarkScheme() else KavixLightColorScheme,
            typography = KavixTypography
        ) {
            // Content runs after every token write above, so it reads the new theme on this same
            // pass.
            content()
        }
    }
}

/* Reassign mutable Composable state only when a value changes — composables
   reading the tokens recompose on the toggle. */
private fun applyKavixColors(
    background: Color, surface: Color, surfaceAlt: Color,
    border: Color, text: Color, muted: Color, faint: Color
) {
    // Each token is reassigned only when its value differs, so an unchanged theme triggers no
    // recomposition of its readers.
    if (fxBackground != background) fxBackground = background
    if (fxSurface != surface) fxSurface = surface
    if (fxSurfaceAlt != surfaceAlt) fxSurfaceAlt = surfaceAlt
    if (fxBorder != border) fxBorder = border
    if (fxText != text) fxText = text
    if (fxMuted != muted) fxMuted = muted
    if (fxFaint != faint) fxFaint = faint
}

/**
 * Reads the tokens at the moment of the call and returns a new scheme each time; calling it before
 * the palette writes would capture the previous theme's colors.
 */
private fun kavixDarkScheme() = darkColorScheme(
    primary = fxAccent, onPrimary = Color(0xFF04120C),
    secondary = fxBull, onSecondary = Color(0xFF04120C),
    tertiary = fxViolet,
    background = fxBackground, onBackground = fxText,
    surface = fxSurface, onSurface = fxText,
    surfaceVariant = fxSurfaceAlt, onSurfaceVariant = fxMuted,
    error = fxBear, outline = fxBorder
)

/* ── UI helpers ──────────────────────────────────── */
fun packageColor(pkg: AgentPackage): Color = when (pkg) {
    // The when has no else branch, so adding an AgentPackage value will not compile until it gets
    // a color here.
    AgentPackage.AI_GUARD -> fxBull
    AgentPackage.AI_DAILY_TRADER -> fxAccent
    // A fixed ARGB value that does not change with the theme, unlike the other three branches.
    AgentPackage.AI_ACTIVE -> Color(0xFFFF8A3D)
    AgentPackage.AI_CUSTOM -> fxViolet
}

/**
 * Only config.pkg decides the color; every other field of the config is ignored.
 */
fun riskColor(config: AgentConfig): Color = packageColor(config.pkg)

/**
 * NaN fails both comparisons and so gets fxMuted, as do 0.0 and -0.0. For example, 12.5 gives
 * fxBull and -0.01 gives fxBear.
 */
fun pnlColor(value: Double): Color = when {
    value > 0 -> fxBull
    value < 0 -> fxBear
    else -> fxMuted
}

/* Flat gradient: both stops are the surface color. */
fun getHeroGradient(): Brush =
    Brush.linearGradient(listOf(fxSurface, fxSurface))

/* Accent → violet gradient. */
fun getBrandGradient(): Brush =
    Brush.linearGradient(listOf(fxAccent, fxViolet))
