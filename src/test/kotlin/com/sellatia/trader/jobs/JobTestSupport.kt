package com.sellatia.trader.jobs

import android.os.Looper
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.testing.Screen
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend
import stubs.StubKeyStore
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

/** Posts [body] to the stand-in at [path] as an app without a session would; returns the HTTP status. */
fun post(backend: StubBackend, path: String, body: JSONObject): Int {
    val c = URL("${backend.baseUrl}$path").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(body.toString().toByteArray()) }
    return c.responseCode
}

/** Makes an account on the stand-in (POST /v1/auth/register). */
fun register(backend: StubBackend, email: String, password: String) {
    val status = post(backend, "/v1/auth/register", JSONObject().put("email", email).put("password", password))
    check(status in 200..299) { "Sign-up of $email failed: $status" }
}

/** A fresh ClientViewModel as the screen gets it (its restore has begun, not settled), in a process prepared as a device's. */
fun newVm(): ClientViewModel {
    Screen.prepareProcess()
    return ClientViewModel(RuntimeEnvironment.getApplication())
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

/** A job test against a fresh stand-in backend, which the app is pointed at. */
abstract class StandInTest {
    protected lateinit var backend: StubBackend

    @Before fun startStandIn() { StubKeyStore.install(); backend = StubBackend.start().useForApp() }
    @After fun stopStandIn() = backend.close()

    protected val ClientViewModel.s get() = state.value
}
