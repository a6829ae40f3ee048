/*
 * Defines a dark and a light Mt5Colors palette and exposes the active one through a composition
 * local. Composables read that palette through the mt5 getter, and resultColor picks one of its
 * colors from a number's sign.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Dark terminal palette.
val Mt5DarkColors = Mt5Colors(
    Color(0xFF07090C),
    Color(0xFF0C1016),
    Color(0xFF0F141B),
    Color(0xFF141A23),
    Color(0xFF1C2430),
    Color(0xFF0F2A1C),
    Color(0xFFE8EDF5),
    Color(0xFFA9B1BF),
    Color(0xFF8F98A8),
    Color(0xFF3B8BFF),
    Color(0xFFFF4D5E),
    Color(0xFF25C65E),
    Color(0xFFFF5772),
    Color(0xFFE8C15A),
    Color(0xFF25C65E),
    Color(0xFF25C65E),
    Color(0xFF04120C),
    Color(0xFF141A22),
    Color(0xFF8FA3B8),
)

// Light terminal palette.
val Mt5LightColors = Mt5Colors(
    Color(0xFFFFFFFF),
    Color(0xFFF1F4F8),
    Color(0xFFFFFFFF),
    Color(0xFFEAF0F7),
    Color(0xFFDFE5EE),
    Color(0xFFE6F4EC),
    Color(0xFF0B1220),
    Color(0xFF5C6B7F),
    Color(0xFF66748A),
    Color(0xFF1565D8),
    Color(0xFFD32F45),
    Color(0xFF12934A),
    Color(0xFFD32F45),
    Color(0xFF9A6B00),
    Color(0xFF12934A),
    Color(0xFF25C65E),
    Color(0xFF04120C),
    Color(0xFFE8EDF4),
    Color(0xFF44546A),
)

/**
 * Because this is a static local, reads with no provider above them get the dark palette. Changing
 * the provided value recomposes the provider's whole subtree.
 */
val LocalMt5Colors: ProvidableCompositionLocal<Mt5Colors> = staticCompositionLocalOf { Mt5DarkColors }

/**
 * Must be read during composition, since it resolves the nearest provided palette at the call
 * site.
 */
val mt5: Mt5Colors
    @Composable get() = LocalMt5Colors.current

/** P/L color: bull if positive, bear if negative, text if zero, dim if no number. */
@Composable
fun resultColor(value: String?): Color {
    // Null or unparseable text becomes null here and falls to dim. Since signum ignores scale,
    // "0.00" gives text, "12.5" gives bull and "-3" gives bear.
    val n = value?.toBigDecimalOrNull()
    return when {
        n == null -> mt5.dim
        n.signum() > 0 -> mt5.bull
        n.signum() < 0 -> mt5.bear
        else -> mt5.text
    }
}
