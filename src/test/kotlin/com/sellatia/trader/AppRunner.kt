package com.sellatia.trader

import android.content.Intent
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.ui.client.UiPreviewActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubBackend
import stubs.StubKeyStore

/**
 * The README's run command: starts the stand-in backend on this machine, points the app at it,
 * launches the app with Robolectric as the host and follows the steps given in -Drun.steps
 * (see README.md), printing the text on screen after each step and a PNG of the last screen.
 * Surefire leaves it out of the test run; `-Dtest=AppRunner` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppRunner {

    @Test
    fun run() {
        StubKeyStore.install()
        val backend = StubBackend.start().useForApp()
        System.getProperty("run.user")?.takeIf { it.isNotBlank() }?.let { register(backend, it) }
        val preview = System.getProperty("run.preview").orEmpty()
        val intent = if (preview.isNotEmpty()) {
            Intent(RuntimeEnvironment.getApplication(), UiPreviewActivity::class.java)
                .putExtra("screen", preview).putExtra("theme", System.getProperty("run.theme", "dark"))
        } else {
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .also { if (System.getProperty("run.app") == "simulated") it.putExtra("app", "simulated") }
        }
        val screen = if (preview.isNotEmpty()) Screen.launch(UiPreviewActivity::class.java, intent)
        else Screen.launch(MainActivity::class.java, intent)
        val activity = screen.activity as androidx.activity.ComponentActivity
        screen.waitUntil(3_000) { false }
        show("start", screen)
        for (step in System.getProperty("run.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            when (verb) {
                "tap" -> screen.tap(arg)
                "type" -> screen.type(arg.substringBefore('='), arg.substringAfter('='))
                "code" -> screen.type(arg.substringBefore('='), checkNotNull(backend.lastCodeFor(arg.substringAfter('='))) { "No code for $arg" })
                "wait" -> screen.waitUntil((arg.toDouble() * 1000).toLong()) { false }
                "back" -> { activity.onBackPressedDispatcher.onBackPressed(); screen.idle() }
                else -> error("Unknown step $step: use tap:TEXT, type:LABEL=VALUE, code:LABEL=EMAIL, wait:SECONDS, back")
            }
            screen.waitUntil(1_500) { false }
            show(step, screen)
        }
        val png = File(System.getProperty("run.png", "target/run/last-screen.png")).absoluteFile
        png.parentFile.mkdirs()
        screen.screenshot(png)
        println("Screenshot: $png")
        backend.close()
    }

    private fun show(step: String, screen: Screen) = println("== $step\n${screen.dump()}\n")

    /** Makes an account on the stand-in through its own sign-up endpoint: -Drun.user=EMAIL:PASSWORD. */
    private fun register(backend: StubBackend, user: String) {
        val c = URL("${backend.baseUrl}/v1/auth/register").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        val body = org.json.JSONObject().put("email", user.substringBefore(':')).put("password", user.substringAfter(':'))
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        check(c.responseCode in 200..299) { "Sign-up of $user failed: ${c.responseCode}" }
    }
}
