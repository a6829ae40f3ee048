package com.sellatia.trader.ui.client

import android.content.Context

/**
 * Per-install flag: has this client already seen the one-time onboarding "How to use" tour?
 * Stored in the private "kavix_onboarding" preferences.
 */
class HowToUsePrefs(context: Context) {

    /**
     * Renaming this file or KEY makes existing installs see the tour again.
     */
    private val prefs = context.getSharedPreferences("kavix_onboarding", Context.MODE_PRIVATE)

    /** True once the onboarding tour has been marked as seen. */
    fun seen(): Boolean = prefs.getBoolean(KEY, false)

    /** Record that the onboarding tour has been seen; idempotent. */
    fun markSeen() {
        // apply() persists asynchronously; seen() already returns true straight after.
        prefs.edit().putBoolean(KEY, true).apply()
    }

    private companion object {
        const val KEY = "how_to_use_seen"
    }
}
