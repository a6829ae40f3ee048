/*
 * Persists the theme choice as its enum name in private shared preferences.
 */
package com.sellatia.trader.data

import android.content.Context

class ThemePreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences("kavix_preferences", Context.MODE_PRIVATE)
    /**
     * A missing key or an unrecognised stored name both fall back to DARK.
     */
    fun load(): ThemePreference = runCatching { ThemePreference.valueOf(preferences.getString(KEY, ThemePreference.DARK.name)!!) }.getOrDefault(ThemePreference.DARK)
    fun save(value: ThemePreference) { preferences.edit().putString(KEY, value.name).apply() }
    private companion object { const val KEY = "appearance_theme" }
}
