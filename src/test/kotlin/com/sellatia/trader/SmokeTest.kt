package com.sellatia.trader

import org.robolectric.RuntimeEnvironment
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.ThemePreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun themeIsSaved() {
        val store = ThemePreferenceStore(RuntimeEnvironment.getApplication())
        store.save(ThemePreference.LIGHT)
        assertEquals(ThemePreference.LIGHT, ThemePreferenceStore(RuntimeEnvironment.getApplication()).load())
    }
}
