package com.sellatia.trader.jobs

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.sellatia.trader.MainActivity
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.ThemePreferenceStore
import com.sellatia.trader.notify.IntroGate
import com.sellatia.trader.notify.TradeAlerts
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.ui.fxIsDark
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** S1: the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartsTest : StandInTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun launcherWearsTheSavedThemePlaysTheIntroOnceAndOpensAlertsFromTheExtra() {
        signedInVm(backend)                       // a stored session for the launch to restore
        ThemePreferenceStore(app).save(ThemePreference.LIGHT)
        // Set to the opposite of the saved choice first, so a false value after launch can only
        // come from the launcher applying LIGHT.
        fxIsDark = true
        // The flag is held per process, so it is reset here to make this launch the first one to
        // show the intro.
        IntroGate.shownThisProcess = false
        val open = Intent(app, MainActivity::class.java).putExtra(TradeAlerts.EXTRA_OPEN, TradeAlerts.OPEN_ALERTS)
        val screen = Screen.launch(MainActivity::class.java, open)
        assertFalse("the saved LIGHT theme is worn", fxIsDark)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(TradeAlerts.CHANNEL_TRADES))
        assertNotNull(nm.getNotificationChannel(TradeAlerts.CHANNEL_ALERTS))
        // POST_NOTIFICATIONS must be among the permissions the first launch requested.
        assertTrue(shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        assertNotNull("the intro plays first", screen.find(INTRO))
        screen.tap(INTRO)                         // a tap ends the intro
        assertTrue(screen.dump(), screen.waitForText("Welcome to KAVIX"))   // the alerts list, opened by the extra
        // Second launch in the same process, this time with no alerts extra.
        val again = Screen.launch(MainActivity::class.java, Intent(app, MainActivity::class.java))
        assertTrue(again.waitUntil { again.texts().isNotEmpty() })
        assertNull("no second intro in this process", again.find(INTRO))
        // Null means the second activity requested no permission at all.
        assertNull("the notification permission is asked once", shadowOf(again.activity).lastRequestedPermission)
    }

    /**
     * The intro's text, used both to find the intro and to tap it away.
     */
    private companion object { const val INTRO = "Your MT5. Your limits. Your money stays with your broker." }
}
