/*
 * Launches MainActivity with the simulated app extra and drives the terminal through Compose
 * semantics nodes: onboarding, choosing and activating a package, objectives, home controls,
 * quotes, trading, the AI plan and chat, the portfolio, the account theme and toasts. Assertions
 * read TraderViewModel and PhaseAViewModel state from the activity's view models alongside the
 * on-screen text. Tests that need market data call online, which starts a StubBackend, or offline,
 * which points the market URL system property at a closed port; setUp saves that property and
 * tearDown restores it and closes the backend. reveal, tapAfter and tab work on raw nodes where a
 * plain tap by text is not enough, and the signal helpers retry because signals move with the
 * feed.
 */
package com.sellatia.trader.jobs

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.sellatia.trader.AppStage
import com.sellatia.trader.MainActivity
import com.sellatia.trader.PhaseAViewModel
import com.sellatia.trader.TraderViewModel
import com.sellatia.trader.core.AgentPackage
import com.sellatia.trader.core.ExecutionBehaviour
import com.sellatia.trader.core.Objective
import com.sellatia.trader.core.SignalAction
import com.sellatia.trader.data.BackendState
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.ThemePreferenceStore
import com.sellatia.trader.notify.IntroGate
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.ui.fxIsDark
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubBackend

/** S2 and J60-J70: the simulated terminal (KavixApp) started by MainActivity with `app` = `simulated`, driven by taps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class SimulatedTerminalJobsTest {
    /**
     * This stays null unless online ran; tearDown closes it only when it is set.
     */
    private var backend: StubBackend? = null
    private val marketKey = "kavix.market.url"
    /**
     * null means the property was not set before the test.
     */
    private var savedMarketUrl: String? = null

    @Before fun setUp() {
        savedMarketUrl = System.getProperty(marketKey)
        IntroGate.shownThisProcess = true // the intro is S1's; here the terminal shows at once
    }

    @After fun tearDown() {
        backend?.close()
        // The previous value is restored, or the property is cleared when there was none.
        savedMarketUrl?.let { System.setProperty(marketKey, it) } ?: System.clearProperty(marketKey)
    }

    private fun online() { backend = StubBackend.start().useForApp() }

    /** Market data pointed at a port where nothing listens. */
    private fun offline() { System.setProperty(marketKey, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}") }

    private fun launch(): Screen =
        Screen.launch(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("app", "simulated"))

    /**
     * These are looked up in the activity's store, so they are the instances the UI drives.
     */
    private val Screen.trader get() = ViewModelProvider(activity as ComponentActivity)[TraderViewModel::class.java]
    private val Screen.phaseA get() = ViewModelProvider(activity as ComponentActivity)[PhaseAViewModel::class.java]
    /**
     * Each access reads the current state value; it is a snapshot, not a subscription.
     */
    private val Screen.ui get() = trader.state.value

    private fun Screen.passOnboarding() {
        tap("I have read and understood the risk disclosure.")
        tap("Continue")
        // check throws with the screen dump as its message.
        check(waitForText("Choose your agent")) { dump() }
    }

    /** Onboarding, a package and its activation with the defaults: the terminal's home tab (AI Guard: wide stops, trades stay open). */
    private fun running(pkg: AgentPackage = AgentPackage.AI_GUARD): Screen = launch().apply {
        passOnboarding()
        tap("DEMO — ${pkg.displayName}") // START, or ACTIVE on the current package
        tap("I understand I can lose")
        tap("Activate ${pkg.displayName}")
        // Activation is confirmed from the stage first, then from the home text.
        check(waitUntil { ui.stage == AppStage.RUNNING }) { dump() }
        check(waitForText("Total portfolio")) { dump() }
    }

    /**
     * A node matches on any text equal to t after trimming, or on a content description equal to
     * t.
     */
    private fun SemanticsNode.says(t: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text.trim() == t } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.contains(t) == true
    /**
     * A node counts as enabled when it carries no Disabled property.
     */
    private fun SemanticsNode.enabled() = !config.contains(SemanticsProperties.Disabled)
    /**
     * press calls the node's click action directly and throws when the node has none.
     */
    private fun SemanticsNode.press() { checkNotNull(config.getOrNull(SemanticsActions.OnClick)?.action).invoke() }

    /** Scrolls every scrollable forward until a node passes [ok]. */
    private fun Screen.reveal(what: String, ok: (SemanticsNode) -> Boolean): SemanticsNode {
        // Each round checks the nodes first, then scrolls every scrollable by 500 px and idles 64
        // ms, so it gives up after 25 rounds, 12500 px in all.
        repeat(25) {
            nodes().firstOrNull(ok)?.let { return it }
            nodes().forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 500f) }
            idle(64)
        }
        error("No $what on screen: ${dump()}")
    }

    /** Taps the first tappable node after the text [label] (the one showing [glyph] when given). */
    private fun Screen.tapAfter(label: String, glyph: String? = null) {
        reveal(label) { it.says(label) }
        val all = nodes()
        // Nodes are taken in tree order after the label's first match; for example, with glyph "+"
        // after "Risk per trade", this presses that row's plus button. reveal has already made
        // sure the label exists.
        all.drop(all.indexOfFirst { it.says(label) } + 1)
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null && (glyph == null || it.says(glyph)) }.press()
        idle()
    }

    private fun Screen.tab(label: String) {
        // Only nodes with the Tab role are searched, so the same text elsewhere on the screen is
        // not pressed.
        nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && it.says(label) }.press()
        idle(200)
    }

    /** A symbol whose current signal is a BUY or SELL and is not held yet. */
    private fun Screen.tradable(): String = ui.watch.first { r ->
        r.signal?.action.let { it != null && it != SignalAction.HOLD } && ui.positions.none { it.instrument.symbol == r.instrument.symbol }
    }.instrument.symbol

    /** Opens a position through the view model (the terminal's own path is J66's). */
    private fun Screen.openPosition() {
        // Up to five attempts; an attempt that finds nothing tradable moves on to the next, and
        // the helper returns as soon as any position is open.
        repeat(5) {
            waitUntil { runCatching { tradable() }.isSuccess }
            // takeSignal can leave no position open, in which case the final error shows the
            // toast.
            trader.takeSignal(runCatching { tradable() }.getOrNull() ?: return@repeat)
            if (ui.positions.isNotEmpty()) return
        }
        error("No position opened: ${ui.toast}")
    }

    /** Taps "Take long" / "Take short" on the signals page until one more position is open (signals move with the feed). */
    private fun Screen.takeSignalByTap() {
        // Success means the count grew, so positions already open do not satisfy the check.
        val before = ui.positions.size
        repeat(8) {
            waitUntil { runCatching { tradable() }.isSuccess }
            // If no enabled "Take …" node appears, runCatching swallows reveal's error and nothing
            // is pressed this round.
            val take = runCatching { reveal("a signal to take") { n ->
                n.enabled() && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Take ") }
            } }
            take.getOrNull()?.press()
            if (waitUntil(2_000) { ui.positions.size > before }) return
            // Switching tabs brings the list back to the top, so the next reveal scrolls from the
            // start.
            tap("Journal"); tap("Signals") // back to the top of the list
        }
        error("No position opened: ${ui.toast} ${dump()}")
    }

    @Test fun s2_simulatedExtraStartsTheTerminal() {
        online()
        val s = launch()
        // KavixApp made both of its view models, and shows its onboarding.
        val made = (s.activity as ComponentActivity).viewModelStore.keys()
        // View model keys are matched by their suffix against each class's canonical name.
        listOf(TraderViewModel::class, PhaseAViewModel::class).forEach { vm -> assertTrue(made.toString(), made.any { it.endsWith(vm.java.canonicalName!!) }) }
        assertEquals(AppStage.ONBOARDING, s.ui.stage)
        assertTrue(s.dump(), s.waitForText("I have read and understood the risk disclosure."))
        assertTrue(s.waitUntil { s.phaseA.state.value.backendState == BackendState.CONNECTED })
    }

    @Test fun j60_onboardingNeedsTheAcknowledgement() {
        val s = launch()
        // Continue stays disabled until the acknowledgement is tapped.
        assertFalse(s.reveal("Continue") { it.says("Continue") }.enabled())
        s.tap("I have read and understood the risk disclosure.")
        assertTrue(s.nodes().first { it.says("Continue") }.enabled())
        s.tap("Continue")
        assertEquals(AppStage.CHOOSING_PACKAGE, s.ui.stage)
        assertTrue(s.dump(), s.waitForText("Choose your agent"))
    }

    @Test fun j61_choosingAPackageOpensItsActivation() {
        val s = launch()
        s.passOnboarding()
        s.tap("START DEMO — AI Guard")
        assertEquals(AppStage.CONFIRMING, s.ui.stage)
        assertEquals(AgentPackage.AI_GUARD, s.ui.pending?.pkg)
        assertTrue(s.dump(), s.waitForText("Confirm your agent"))
        s.reveal("the activate button") { it.says("Activate AI Guard") }
    }

    @Test fun j62_tuneAndConfirmTheActivationOrCancel() {
        val s = launch()
        s.passOnboarding()
        s.tap("START DEMO — AI Active")
        s.tap("Cancel")
        assertEquals(AppStage.CHOOSING_PACKAGE, s.ui.stage)
        assertNull(s.ui.pending)
        assertTrue(s.waitForText("Choose your agent"))

        // From these defaults, the steps below should give risk 3 + 0.1 = 3.1, daily 10 + 0.5 =
        // 10.5, 11 trades and 4 open, as asserted below.
        s.tap("START DEMO — AI Active") // 3 % a trade, 10 % a day, 12 trades, 5 open, aggressive
        s.tapAfter("Risk per trade", "+")
        s.tapAfter("Daily risk budget", "+")
        s.tapAfter("Maximum trades per day", "−")
        s.tapAfter("Maximum open positions", "−")
        s.tap("Conservative")
        s.tap("I understand I can lose")
        val activate = "Activate AI Active"
        // A risk of 3.1 % is above 2 %, so Activate stays disabled until the word is typed.
        assertFalse("risk above 2 % needs the typed word", s.reveal(activate) { it.says(activate) }.enabled())
        val ask = "This mandate risks more than 2% per trade. Type ACTIVATE to confirm."
        s.reveal("the ACTIVATE prompt") { it.says(ask) }
        // The text field is found by its prompt text.
        s.type(ask, "ACTIVATE")
        s.tap(activate)

        assertTrue(s.waitUntil { s.ui.stage == AppStage.RUNNING })
        val c = s.ui.config
        assertEquals(AgentPackage.AI_ACTIVE, c.pkg)
        assertEquals(3.1, c.riskPerTradePct, 1e-9)
        assertEquals(10.5, c.maxDailyLossPct, 1e-9)
        assertEquals(11, c.maxTradesPerDay)
        assertEquals(4, c.maxOpenPositions)
        assertEquals(ExecutionBehaviour.CONSERVATIVE, c.behaviour)
        s.reveal("the autopilot card") { it.says("Autopilot · AI Active") }
    }

    @Test fun j63_objectives() {
        val s = running()
        s.tab("Trade")
        s.tap("Objectives")
        s.tapAfter("Daily objective")        // on at its minimum
        s.tapAfter("Daily objective", "+")   // one step up
        // Weekly and monthly are only switched on, so they stay at their minimums.
        s.tapAfter("Weekly objective")
        s.tapAfter("Monthly objective")
        s.tapAfter("Profit protect")
        val o = s.ui.objective
        assertEquals(Objective.MIN_DAILY + 0.1, o.dailyPct!!, 1e-9)
        assertEquals(Objective.MIN_WEEKLY, o.weeklyPct!!, 1e-9)
        assertEquals(Objective.MIN_MONTHLY, o.monthlyPct!!, 1e-9)
        assertTrue(o.protectAfterDailyObjective)
        s.tap("Done")
        assertTrue(s.dump(), s.waitForText("Change agent"))
    }

    @Test fun j64_homeOverviewRefreshAndKillSwitch() {
        online()
        val s = running()
        // Both the timestamp and the "LIVE DATA" label must appear before the refresh is tested.
        assertTrue(s.dump(), s.waitUntil { s.phaseA.state.value.updatedAt != null } && s.waitForText("LIVE DATA"))
        val loaded = s.phaseA.state.value.updatedAt!!
        // The pause lets a new updatedAt differ from the one loaded.
        Thread.sleep(5)
        s.tap("Refresh market data")
        // While updatedAt is null it counts as 0, so the wait keeps polling.
        assertTrue(s.waitUntil { (s.phaseA.state.value.updatedAt ?: 0) > loaded })

        // A position is opened first so the kill switch has something to close.
        s.openPosition()
        s.tapAfter("Autopilot · AI Guard") // its switch
        assertTrue(s.ui.running)
        assertTrue(s.ui.positions.isNotEmpty())
        // The kill switch stops the autopilot and moves every open position into history.
        s.tap("Kill switch — stop and close all")
        assertFalse(s.ui.running)
        assertTrue(s.ui.positions.isEmpty())
        assertTrue(s.ui.history.isNotEmpty())
    }

    @Test fun j65_quotesBoardFromTheBackend() {
        online()
        val s = running()
        assertTrue(s.waitUntil { s.phaseA.state.value.backendState == BackendState.CONNECTED })
        s.tab("Quotes")
        assertTrue(s.dump(), s.waitForText("GBPJPY")) // quoted by the backend only
        s.tap("XAUUSD")
        assertEquals("XAUUSD", s.phaseA.state.value.selectedSymbol)
        assertTrue(s.waitUntil { s.phaseA.state.value.plan?.symbol == "XAUUSD" })
    }

    @Test fun j65_quotesBoardOfflineSaysSo() {
        offline()
        val s = running()
        assertTrue(s.waitUntil { s.phaseA.state.value.backendState == BackendState.OFFLINE_FALLBACK })
        s.reveal("the offline message") { it.says("Backend offline — simulated mode remains available.") }
        s.tab("Quotes")
        // Offline, no backend-only symbols appear on the board.
        assertTrue(s.dump(), s.texts().none { it == "NZDUSD" || it == "GBPJPY" }) // no quotes stand in for the backend's
    }

    @Test fun j66_tradeTerminal() {
        val s = running()
        s.tab("Trade")
        s.takeSignalByTap()
        s.tap("Positions")
        s.tap("Close position")
        assertTrue(s.waitUntil { s.ui.positions.isEmpty() })
        // The closed trade goes into history, which the Journal count at the end relies on.
        assertEquals(1, s.ui.history.size)

        s.tap("Signals")
        s.takeSignalByTap()
        s.tap("Positions")
        s.tap("Close all positions")
        assertTrue(s.waitUntil { s.ui.positions.isEmpty() })
        assertEquals(2, s.ui.history.size)

        s.tap("Plan")
        assertTrue(s.dump(), s.waitForText("Levels") && s.waitForText("Sizing"))
        s.tap("Journal")
        assertTrue(s.dump(), s.waitForText("2 closed trades"))
    }

    @Test fun j67_aiPlanRefreshAndAssistant() {
        online()
        val s = running()
        assertTrue(s.waitUntil { s.phaseA.state.value.plan != null })
        s.tab("AI")
        // The plan header and the price-source note must both be shown.
        assertTrue(s.dump(), s.waitForText("AI plan · EURUSD") && s.waitForText("stand-in price source"))
        s.tap("XAUUSD")
        assertTrue(s.waitUntil { s.phaseA.state.value.plan?.symbol == "XAUUSD" })
        assertTrue(s.waitForText("AI plan · XAUUSD"))
        val at = s.phaseA.state.value.updatedAt!!
        Thread.sleep(5)
        s.tap("Refresh analysis")
        assertTrue(s.waitUntil { (s.phaseA.state.value.updatedAt ?: 0) > at })

        val chat = s.ui.chat.size
        // The field is found by its SetText action and scrolled into view before typing.
        s.reveal("the chat field") { it.config.getOrNull(SemanticsActions.SetText) != null }
        s.type("Ask the assistant", "How is my account doing?")
        s.tap("Send")
        // The chat grows by two entries, the question and the reply, and the thinking flag must
        // clear.
        assertTrue(s.waitUntil { s.ui.chat.size == chat + 2 && !s.ui.assistantThinking })
        // chat[chat] is the first new entry, so the question comes before the reply.
        assertTrue(s.ui.chat[chat].fromUser)
        assertFalse(s.ui.chat.last().fromUser)
        assertTrue(s.dump(), s.waitForText("How is my account doing?"))
    }

    @Test fun j68_portfolio() {
        val s = running()
        s.openPosition()
        s.tab("Portfolio")
        // The single open position's display name must be on the portfolio page.
        assertTrue(s.dump(), s.waitForText("Open positions") && s.waitForText(s.ui.positions.single().instrument.display))
        s.tap("Close simulated position")
        assertTrue(s.waitUntil { s.ui.positions.isEmpty() })
        assertTrue(s.waitForText("No open positions"))
    }

    @Test fun j69_accountHubAndTheme() {
        val s = running()
        s.tap("Account")
        assertTrue(s.dump(), s.waitForText("Simulated account · settings and help"))
        s.tap("Appearance")
        s.tap("Light")
        assertEquals(ThemePreference.LIGHT, ThemePreferenceStore(s.activity).load())
        // Polled, because the terminal applies the saved theme after the tap.
        assertTrue("the terminal wears it", s.waitUntil { !fxIsDark })
        s.tap("Back")
        s.tap("Back")
        // Two Backs lead from Appearance to the home tab.
        assertTrue(s.dump(), s.waitForText("Total portfolio"))
    }

    @Test fun j70_toasts() {
        val s = running()
        s.reveal("the autopilot switch") { it.says("Autopilot · AI Guard") }
        // A toast lives until the next heartbeat; tap just after one so the snackbar has its time.
        val clock = s.ui.clock
        val end = System.currentTimeMillis() + 10_000
        // This loop advances the main looper in 4 ms steps until the clock changes, for at most 10
        // s of real time.
        while (s.ui.clock == clock && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4)); Thread.sleep(2)
        }
        // This taps the autopilot switch just after a heartbeat.
        s.tapAfter("Autopilot · AI Guard")
        var shown = false
        // Checks up to 20 times, 16 ms apart, and stops at the first sighting of the toast.
        repeat(20) { if (!shown) { shown = s.texts().contains("Autopilot engaged"); if (!shown) s.idle(16) } }
        assertTrue(s.dump(), shown)
        assertTrue(s.ui.running)
    }
}
