package com.sellatia.trader

import android.content.Intent
import com.sellatia.trader.jobs.register
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.ui.client.UiPreviewActivity
import java.io.File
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
        // -Drun.user=EMAIL:PASSWORD makes that account first, through the stand-in's sign-up endpoint.
        System.getProperty("run.user")?.takeIf { it.isNotBlank() }?.let { register(backend, it.substringBefore(':'), it.substringAfter(':')) }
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
}
