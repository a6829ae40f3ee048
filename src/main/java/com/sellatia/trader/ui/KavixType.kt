/*
 * Builds the app's text roles as composable getters. Each role fills a TextStyle with size,
 * weight, tracking and line height, and most also set a colour. The private of() then forces
 * interFamily onto it and merges it over LocalTextStyle.current, so any field a role leaves unset
 * comes from the surrounding text. Because of() reads a composition local, every role except
 * tabularPlain can only be read during composition.
 */
package com.sellatia.trader.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * KAVIX typography roles: Inter, tabular numerals on metrics, tight headline
 * tracking. Each role is merged over the current LocalTextStyle.
 */
object KavixType {
    // Negative (tight) tracking — em-based so it's correct at any size.
    val tight = (-0.03).em
    val snug = (-0.015).em
    /**
     * Em tracking scales with font size. On the 11.sp eyebrow, this gives about 1.54.sp of
     * spacing.
     */
    val Wide = 0.14.em       // eyebrow tracking
    val pillTracking = 0.08.em
    /**
     * This is built once, when the object is first used, with only the font family and "tnum" set.
     * It needs no composition, and every other field stays unspecified.
     */
    private val tabularPlainStyle = TextStyle(fontFamily = interFamily, fontFeatureSettings = "tnum")

    /**
     * The copy replaces any fontFamily in style. The merge lets each specified field of the
     * argument win, so h3 inside 13.sp text still renders at 17.sp.
     */
    @Composable
    private fun of(style: TextStyle): TextStyle =
        LocalTextStyle.current.merge(style.copy(fontFamily = interFamily))

    /**
     * "tnum" gives all digits the same width, so changing numbers keep their columns aligned.
     */
    val display: TextStyle @Composable get() = of(TextStyle(
        fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, color = fxText,
        fontFeatureSettings = "tnum", letterSpacing = tight, lineHeight = 48.sp))
    val h1: TextStyle @Composable get() = of(TextStyle(
        fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, color = fxText,
        letterSpacing = tight, lineHeight = 38.sp))
    val h2: TextStyle @Composable get() = of(TextStyle(
        fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = fxText,
        letterSpacing = snug, lineHeight = 28.sp))
    val h3: TextStyle @Composable get() = of(TextStyle(
        fontSize = 17.sp, fontWeight = FontWeight.Bold, color = fxText,
        letterSpacing = 0.sp, lineHeight = 24.sp))
    val body: TextStyle @Composable get() = of(TextStyle(
        fontSize = 15.sp, fontWeight = FontWeight.Normal, color = fxText,
        letterSpacing = 0.sp, lineHeight = 24.sp))
    val small: TextStyle @Composable get() = of(TextStyle(
        fontSize = 13.sp, fontWeight = FontWeight.Medium, color = fxMuted,
        letterSpacing = 0.sp, lineHeight = 20.sp))
    val eyebrow: TextStyle @Composable get() = of(TextStyle(
        fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = fxAccent,
        letterSpacing = Wide, lineHeight = 16.sp))
    val metric: TextStyle @Composable get() = of(TextStyle(
        fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = fxText,
        fontFeatureSettings = "tnum", letterSpacing = snug, lineHeight = 32.sp))
    val metricInline: TextStyle @Composable get() = of(TextStyle(
        fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = fxText,
        fontFeatureSettings = "tnum", letterSpacing = snug, lineHeight = 28.sp))
    /**
     * Button and pill set no colour, so they keep whatever colour the current LocalTextStyle has.
     */
    val button: TextStyle @Composable get() = of(TextStyle(
        fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.sp, lineHeight = 20.sp))
    val pill: TextStyle @Composable get() = of(TextStyle(
        fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = pillTracking,
        lineHeight = 14.sp))

    // ── Aliases and extra roles on the KAVIX scale ──────
    val title: TextStyle @Composable get() = h1
    /**
     * Aliases call the target getter on each read, so editing h2 also changes cardTitle.
     */
    val cardTitle: TextStyle @Composable get() = h2
    val metricLarge: TextStyle @Composable get() = display
    val metricSmall: TextStyle @Composable get() = metric
    val caption: TextStyle @Composable get() = small
    val label: TextStyle @Composable get() = of(TextStyle(
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = fxText,
        letterSpacing = 0.sp, lineHeight = 20.sp))
    /**
     * The inline 0.1.em gives 1.1.sp of tracking at 11.sp, between pillTracking and Wide.
     */
    val micro: TextStyle @Composable get() = of(TextStyle(
        fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = fxMuted,
        letterSpacing = 0.1.em, lineHeight = 16.sp))

    /** Inheriting numeric style — keeps surrounding color/size but sets Inter + tabular figures. */
    val tabular: TextStyle @Composable get() = of(TextStyle(
        fontFeatureSettings = "tnum"))

    /** Numeric style that is not merged with the surrounding text style. */
    val tabularPlain: TextStyle get() = tabularPlainStyle
}
