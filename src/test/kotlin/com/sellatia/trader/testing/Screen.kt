package com.sellatia.trader.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Reads and drives a Compose screen under Robolectric through its semantics tree. */
class Screen(val activity: Activity) {

    companion object {
        private var shown: ActivityController<out Activity>? = null

        /**
         * Starts [cls] with [intent], first destroying the activity the last launch started. The
         * choreographer is paused so that endless animations only draw a frame when [idle] moves the
         * clock, instead of keeping the looper busy for ever.
         */
        fun <T : Activity> launch(cls: Class<T>, intent: Intent): Screen {
            shown?.let { runCatching { it.pause().stop().destroy() } }
            reviveUiDispatcher()
            ShadowChoreographer.setPaused(true)
            prepareProcess()
            val controller = Robolectric.buildActivity(cls, intent).setup()
            shown = controller
            return Screen(controller.get()).also { it.idle() }
        }

        /**
         * Gives this test's Application what one process start gives it on a device. WorkManager
         * (started there by androidx.startup's provider, which Robolectric does not run) and the
         * AndroidViewModel factory are per-process statics, so after an earlier test they would
         * still hold that test's Application and its preferences.
         */
        fun prepareProcess() {
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            if (WorkManager.isInitialized() && WorkManagerImpl.getInstance()?.applicationContext != app) {
                for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
                    WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
            if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        }

        /**
         * Compose's AndroidUiDispatcher.Main is one per process; when a test ends with its dispatch
         * pending (endless animations), Robolectric's looper reset drops the message and the
         * dispatcher's "scheduled" flags stay set, so no later screen would recompose. Running its
         * callback once clears them.
         */
        private fun reviveUiDispatcher() {
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(d)
            val callback = field("dispatchCallback")
            (field("handler") as Handler).post(callback as Runnable)
            d.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Runs the main looper for [ms] of simulated time, in frame steps, so work and frames settle. */
    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            left -= 16
        }
    }

    /** Waits in real time (background I/O) while running the main looper, until [done] or [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(32)
            if (runCatching(done).getOrDefault(false)) return true
            Thread.sleep(15)
        }
        return false
    }

    fun waitForText(text: String, timeoutMs: Long = 10_000): Boolean = waitUntil(timeoutMs) { find(text) != null }

    private fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Dialogs and sheets live in windows of their own.
        val views = runCatching {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            @Suppress("UNCHECKED_CAST")
            (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>)
        }.getOrDefault(listOf(activity.window.decorView))
        views.forEach(::walk)
        return found
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun windows(): List<List<SemanticsNode>> = roots().map { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(true) }

    fun nodes(): List<SemanticsNode> = windows().flatten()

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }.filter { it.isNotBlank() }

    fun dump(): String = texts().joinToString(" | ")

    /** The nodes of [among] that show [text] exactly, else those that contain it. */
    private fun matches(text: String, among: List<SemanticsNode> = nodes()): List<SemanticsNode> =
        among.filter { n -> n.words().any { it == text } }
            .ifEmpty { among.filter { n -> n.words().any { it.contains(text, ignoreCase = true) } } }

    fun find(text: String): SemanticsNode? = matches(text).firstOrNull()

    /** The nodes of the topmost window that shows [text] (a sheet or dialog covers the page). */
    private fun topWindow(text: String): List<SemanticsNode>? = windows().lastOrNull { matches(text, it).isNotEmpty() }

    /** Finds [text] and its window, scrolling every scrollable container forward until it shows up. */
    private fun findScrolling(text: String): List<SemanticsNode> {
        topWindow(text)?.let { return it }
        repeat(25) {
            nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.forEach {
                it.config[SemanticsActions.ScrollBy].action?.invoke(0f, 600f)
            }
            idle(64)
            topWindow(text)?.let { return it }
        }
        error("No \"$text\" on screen: ${dump()}")
    }

    /**
     * Taps the control that shows [text]: where several nodes show it, one that can be tapped itself
     * (a button rather than a heading with its words), else the nearest ancestor that can be tapped.
     * A disabled control fails the tap, as it does a user.
     */
    fun tap(text: String) {
        fun SemanticsNode.clickable() = config.getOrNull(SemanticsActions.OnClick) != null
        fun SemanticsNode.control(): SemanticsNode? = if (clickable()) this else parent?.control()
        val window = findScrolling(text)
        val found = matches(text, window)
        val target = found.firstOrNull { it.clickable() } ?: found.firstOrNull { it.control() != null } ?: found.first()
        var node: SemanticsNode? = target.control()
        // Else the tappable thing on the same line of its window (a box beside its words, not a scrim behind them).
        val box = target.boundsInRoot
        node = node ?: window.filter { it.clickable() && it.boundsInRoot.top < box.bottom && it.boundsInRoot.bottom > box.top && !it.boundsInRoot.contains(box.center) }
            .minByOrNull { kotlin.math.abs(it.boundsInRoot.center.x - box.center.x) }
        checkNotNull(node) { "\"$text\" cannot be tapped" }
        check(SemanticsProperties.Disabled !in node.config) { "\"$text\" is disabled: it cannot be tapped" }
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Types [value] into the text field labelled (or showing) [label]. */
    fun type(label: String, value: String) {
        val all = nodes()
        val fields = all.filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // The field that shows the label, else the first field after a text that shows it.
        val field = fields.firstOrNull { n -> n.words().any { it.contains(label, ignoreCase = true) } }
            ?: all.indexOfFirst { n -> n.words().any { it.equals(label, ignoreCase = true) } }
                .takeIf { it >= 0 }?.let { at -> all.drop(at).firstOrNull { it in fields } }
            ?: error("No field \"$label\": ${dump()}")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Draws the window into a PNG file. */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
