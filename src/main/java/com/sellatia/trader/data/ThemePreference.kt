/*
 * Appearance choices that ThemePreferenceStore persists by enum name.
 */
package com.sellatia.trader.data

enum class ThemePreference { DARK, LIGHT, SYSTEM }
