package com.sellatia.trader.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.sellatia.trader.testing.Screen
import kotlin.coroutines.ContinuationInterceptor
import androidx.work.Configuration
import androidx.work.WorkManager
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.SessionPhase
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Runs the paused main looper and polls [ok] until it holds; fails after [ms]. */
fun waitFor(ms: Long = 10_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (ok()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/** Makes an account on the stand-in (POST /v1/auth/register). */
fun register(backend: StubBackend, email: String, password: String) {
    val c = URL("${backend.baseUrl}/v1/auth/register").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(JSONObject().put("email", email).put("password", password).toString().toByteArray()) }
    check(c.responseCode in 200..299) { "Sign-up of $email failed: ${c.responseCode}" }
}

/**
 * A fresh ClientViewModel as the screen gets it (its restore has begun, not settled). WorkManager is
 * started first as androidx.startup's provider does on a device (Robolectric runs no providers, and
 * sign-in schedules the alert worker).
 */
fun newVm(): ClientViewModel {
    val app = RuntimeEnvironment.getApplication()
    if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    return ClientViewModel(app)
}

/** A ClientViewModel signed in (through its login member) to a fresh account; [paid] marks the plan paid first. */
fun signedInVm(backend: StubBackend, email: String = "ann@example.com", password: String = "Secret123", paid: Boolean = false): ClientViewModel {
    register(backend, email, password)
    if (paid) backend.markPaid(email)
    val vm = newVm()
    waitFor { vm.state.value.phase != SessionPhase.RESTORING }
    vm.login(email, password)
    waitFor { vm.state.value.phase == SessionPhase.SIGNED_IN }
    return vm
}

/**
 * [Screen.launch] for the second and later screen tests in one JVM. Compose's AndroidUiDispatcher.Main
 * is one per process; when a test ends with its dispatch pending (endless animations), Robolectric's
 * looper reset drops the message and the dispatcher's "scheduled" flags stay set, so no later screen
 * recomposes after a tap or a typed letter. Running its callback once clears them.
 */
fun <T : Activity> launchScreen(cls: Class<T>, intent: Intent): Screen {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main)
    (callback as Choreographer.FrameCallback).doFrame(System.nanoTime())
    return Screen.launch(cls, intent)
}
