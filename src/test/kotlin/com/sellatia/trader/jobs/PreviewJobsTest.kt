package com.sellatia.trader.jobs

import android.content.Intent
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.ui.client.HowToUsePrefs
import com.sellatia.trader.ui.client.Preview164
import com.sellatia.trader.ui.client.Preview165
import com.sellatia.trader.ui.client.Preview180
import com.sellatia.trader.ui.client.Preview182
import com.sellatia.trader.ui.client.Preview187
import com.sellatia.trader.ui.client.Preview188
import com.sellatia.trader.ui.client.Preview190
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
        val names = own + Preview164.screens + Preview165.screens + Preview180.screens + Preview182.screens +
            Preview187.screens + Preview188.screens + Preview190.screens
        val failures = mutableListOf<String>()
        HowToUsePrefs(RuntimeEnvironment.getApplication()).markSeen()   // past the first start's how-to pages
        for (theme in listOf("light", "dark")) {
            var home: List<String>? = null   // what the default screen shows; a named screen must show its own
            for (name in names) {
                val intent = Intent(RuntimeEnvironment.getApplication(), UiPreviewActivity::class.java)
                    .putExtra("screen", name).putExtra("theme", theme)
                try {
                    val texts = Screen.launch(UiPreviewActivity::class.java, intent).apply { idle(200) }.texts()
                    if (home == null) home = texts
                    when {
                        texts.isEmpty() -> failures += "$name/$theme: no text"
                        name != "home" && texts == home -> failures += "$name/$theme: shows the default screen"
                        texts.any { it == "Loading the terms…" } -> failures += "$name/$theme: is given no terms"
                        fxIsDark != (theme == "dark") -> failures += "$name/$theme: wrong theme"
                    }
                } catch (e: Throwable) {
                    failures += "$name/$theme: $e"
                }
            }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
