/*
 * Launches UiPreviewActivity once for each screen name in each theme, reads the rendered texts
 * through Screen and records every problem as a string instead of stopping at the first. The first
 * screen launched in a theme sets a baseline text list, and every other name must show something
 * different, so a name that falls back to the default screen is caught. One assertion at the end
 * reports all failures together, one per line.
 */
package com.sellatia.trader.jobs

import android.content.Intent
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.ui.client.HowToUsePrefs
import com.sellatia.trader.ui.client.SetupFlowPreviews
import com.sellatia.trader.ui.client.HomeRiskPreviews
import com.sellatia.trader.ui.client.DemoPreviews
import com.sellatia.trader.ui.client.PerformancePreviews
import com.sellatia.trader.ui.client.AccountHomePreviews
import com.sellatia.trader.ui.client.HomeRecordPreviews
import com.sellatia.trader.ui.client.SupportPreviews
import com.sellatia.trader.ui.client.UiPreviewActivity
import com.sellatia.trader.ui.fxIsDark
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** S3 / J80: UiPreviewActivity renders every screen name it accepts, in light and in dark. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class PreviewJobsTest {
    /** UiPreviewActivity's own names; "home" is its default. */
    private val own = listOf("home", "access", "market", "scan", "no-trade", "rich", "blocked")

    @Test fun j80_everyPreviewScreenRendersInLightAndDark() {
        // The names are this class's own list followed by each preview group's screens, and "home"
        // comes first so that it sets the baseline; a name listed twice is simply checked twice.
        val names = own + SetupFlowPreviews.screens + HomeRiskPreviews.screens + DemoPreviews.screens + PerformancePreviews.screens +
            AccountHomePreviews.screens + HomeRecordPreviews.screens + SupportPreviews.screens
        val failures = mutableListOf<String>()
        // This has to happen before any launch, or every screen would open on the how-to pages and
        // read as the default screen.
        HowToUsePrefs(RuntimeEnvironment.getApplication()).markSeen()   // past the first start's how-to pages
        for (theme in listOf("light", "dark")) {
            // The baseline is reset for each theme and taken from whichever name launches first in
            // it.
            var home: List<String>? = null   // what the default screen shows; a named screen must show its own
            for (name in names) {
                val intent = Intent(RuntimeEnvironment.getApplication(), UiPreviewActivity::class.java)
                    .putExtra("screen", name).putExtra("theme", theme)
                try {
                    // idle(200) lets the screen settle before its texts are read.
                    val texts = Screen.launch(UiPreviewActivity::class.java, intent).apply { idle(200) }.texts()
                    if (home == null) home = texts
                    // Only the first matching case is recorded, so each screen gets at most one
                    // failure per theme.
                    when {
                        texts.isEmpty() -> failures += "$name/$theme: no text"
                        name != "home" && texts == home -> failures += "$name/$theme: shows the default screen"
                        texts.any { it == "Loading the terms…" } -> failures += "$name/$theme: is given no terms"
                        // fxIsDark is read right after the launch, so it reflects the theme extra
                        // that this activity applied.
                        fxIsDark != (theme == "dark") -> failures += "$name/$theme: wrong theme"
                    }
                } catch (e: Throwable) {
                    // Catching Throwable keeps a crash or an assertion error in one screen from
                    // skipping all the others.
                    failures += "$name/$theme: $e"
                }
            }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
