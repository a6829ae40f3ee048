/*
 * Robolectric tests of the guidance features, plus helpers the other job tests share. launchClient
 * starts MainActivity after resetting Compose's UI dispatcher. shellSignedIn registers a user,
 * skips the intro and optionally the how-to pages, signs in through the screen's view model and
 * dismisses the start sheet. Screen.client returns the activity's ClientViewModel. The wizard test
 * taps through the signed-out part on screen, then drives a separately signed-in view model, using
 * at to wait for each step with busy cleared before the next call.
 */
package com.sellatia.trader.jobs

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.MainActivity
import com.sellatia.trader.Onboarding
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.core.SetupWizard.Step
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.notify.IntroGate
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.ui.client.HowToUsePrefs
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StubBackend

/** The client app signed in through its own view model, past the intro (and, when [howToSeen], the one-time pages and the start sheet). */
internal fun shellSignedIn(backend: StubBackend, howToSeen: Boolean = true): Screen {
    val app = RuntimeEnvironment.getApplication()
    // Registration comes before launch, so the login below can succeed.
    register(backend, "ann@example.com", "Secret123")
    IntroGate.shownThisProcess = true
    // Marked seen before launch, so the how-to pages do not appear after sign-in.
    if (howToSeen) HowToUsePrefs(app).markSeen()
    val screen = launchClient()
    // Login is called only once the shell reports SIGNED_OUT; a timeout throws with the screen
    // dump.
    check(screen.waitUntil { screen.client.state.value.phase == SessionPhase.SIGNED_OUT }) { screen.dump() }
    screen.client.login("ann@example.com", "Secret123")
    // The start sheet is expected only on this path; with howToSeen false, the how-to pages show
    // instead, as j54 checks.
    if (howToSeen) {
        check(screen.waitForText("How do you want to start?")) { screen.dump() }
        screen.tap("Later")
    }
    return screen
}

/**
 * Launches MainActivity. Robolectric drops, between tests, the frame callback that Compose's UI
 * dispatcher (a static) had posted, which leaves the dispatcher waiting for that frame for ever and
 * the next test's screen frozen: its two "scheduled" flags are cleared first.
 */
internal fun launchClient(): Screen {
    // Both the main and the current-thread dispatcher are reset; a renamed private field makes
    // getDeclaredField throw NoSuchFieldException.
    for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
        val dispatcher = context[CoroutineDispatcher] as AndroidUiDispatcher
        for (flag in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
    }
    val app = RuntimeEnvironment.getApplication()
    return Screen.launch(MainActivity::class.java, Intent(app, MainActivity::class.java))
}

/**
 * Asks the activity's ViewModelProvider, so repeated calls on one activity return one shared
 * instance.
 */
internal val Screen.client: ClientViewModel get() = ViewModelProvider(activity as ComponentActivity)[ClientViewModel::class.java]

/** Guidance: J52 setup wizard, J53 tour, J54 how-to pages, J55 help topics, J56 terms. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class GuidanceJobsTest : StandInTest() {
    /**
     * While setup is null, both comparisons are false, so the wait keeps polling until the step is
     * open and idle.
     */
    private fun ClientViewModel.at(step: Step) = waitFor { s.setup?.step == step && s.setup?.busy == false }

    @Test
    fun j52SetupWizardWalksPlanConnectRiskAutopilotDone() {
        // Only the intro is skipped; nobody signs in, so the launch lands on the signed-out shell.
        IntroGate.shownThisProcess = true
        val screen = launchClient()
        check(screen.waitForText("New here? Explore the live dashboard first")) { screen.dump() }
        screen.tap("New here? Explore the live dashboard first")
        screen.tap("Account")
        screen.tap("User guide & tour")
        screen.tap("Open guided setup")
        assertTrue(screen.dump(), screen.waitForText("STEP 1 OF 6"))
        screen.tap("Next")                               // the sign-up form opens over the wizard
        assertTrue(screen.dump(), screen.waitForText("Send code"))
        screen.type("Full name", "Bea Guest")
        screen.type("E-mail", "bea@example.com")
        screen.type("Mobile (+CC number)", "+91 9876543210")
        screen.tap("Send code")
        assertTrue(screen.dump(), screen.waitForText("6-digit code"))
        screen.type("6-digit code", backend.lastCodeFor("bea@example.com")!!)
        screen.tap("Verify")
        assertTrue(screen.dump(), screen.waitForText("STEP 2 OF 6"))  // back in the wizard, signed up
        screen.tap("Next")
        assertTrue(screen.dump(), screen.waitForText("STEP 3 OF 6"))
        screen.tap("Next")                               // the connect flow opens over the wizard
        screen.tap("Through my own MT5 terminal")
        screen.tap("CAN'T FIND YOUR BROKER?")            // support opens over the wizard's flow
        assertTrue(screen.dump(), screen.waitForText("Help & support"))

        // The rest of the test drives a separate view model signed in as another registered user,
        // not the screen's.
        val email = "ann@example.com"
        val vm = signedInVm(backend, email)
        waitFor { vm.s.account != null && vm.s.subscription != null }
        vm.setupOpen()
        vm.at(Step.PLAN)
        // The plan step is awaited until its plan code is filled, so Next sends a request for that
        // plan.
        waitFor { vm.s.setup?.planCode == "GOLD_INTRADAY" }
        vm.setupNext()                                   // sends the plan request
        vm.at(Step.CONNECT)
        assertEquals("GOLD_INTRADAY", vm.s.planAction!!.receipt!!.planCode)
        // Skipping and going back between CONNECT and RISK must land on the same steps again.
        vm.setupSkip()
        vm.at(Step.RISK)
        vm.setupBack()
        vm.at(Step.CONNECT)
        vm.setupSkip()
        vm.at(Step.RISK)
        vm.setupSelectRisk(0.5)
        vm.setupNext()                                   // saves the risk
        vm.at(Step.AUTOPILOT)
        // Next on RISK saves the chosen risk before moving to AUTOPILOT.
        assertTrue(vm.s.setup!!.riskSaved)
        vm.setupNext()                                   // the plan gate holds Autopilot back
        assertTrue(vm.s.subscribePrompt)
        // Closing at the gate leaves setupPending set, so the wizard can be resumed later.
        vm.setupClose()
        assertTrue(vm.s.setupPending)

        backend.markPaid(email)
        vm.refresh()
        waitFor { vm.s.planGate.canTrade }
        vm.setupOpen()                                   // "Continue where I left off"
        vm.at(Step.AUTOPILOT)
        vm.setupNext()                                   // Autopilot on, then DONE
        vm.at(Step.DONE)
        assertTrue(vm.s.setup!!.autopilotOn)
        waitFor { vm.s.autopilot.let { it != null && it.agent.status != "DISABLED" } }  // switched on at the backend
        // Finishing with the tour clears setup, starts the tour and clears setupPending.
        vm.setupFinishWithTour()
        assertNull(vm.s.setup)
        assertEquals(Onboarding.TOUR to false, vm.s.onboarding to vm.s.setupPending)
        // Opening directly at DONE and pressing Next closes the wizard again.
        vm.setupOpen(Step.DONE)
        vm.setupNext()
        assertNull(vm.s.setup)
    }

    @Test
    fun j53TourIsReplayedFromTheGuideAndFinished() {
        val screen = shellSignedIn(backend)
        screen.tap("Account")
        screen.tap("User guide & tour")
        screen.tap("Replay the tour")
        // The expected text follows UserGuide.tour.size, so it stays right if tour steps are added
        // or removed.
        assertTrue(screen.dump(), screen.waitForText("1 of ${UserGuide.tour.size}"))
        assertEquals(Onboarding.TOUR, screen.client.s.onboarding)
        screen.tap("Next")
        assertTrue(screen.dump(), screen.waitForText("2 of ${UserGuide.tour.size}"))
        screen.tap("Skip")
        // Skip must remove the step counter altogether, not just move to another step.
        assertTrue(screen.waitUntil { screen.find("of ${UserGuide.tour.size}") == null })
        assertEquals(Onboarding.NONE, screen.client.s.onboarding)
    }

    @Test
    fun j54HowToUsePagesShowOnceAndReopenFromAccount() {
        // With howToSeen false, the how-to pages show right after sign-in, before the start sheet.
        val screen = shellSignedIn(backend, howToSeen = false)
        assertTrue(screen.dump(), screen.waitForText("STEP 1 OF 5"))
        screen.tap("Next")
        assertTrue(screen.dump(), screen.waitForText("STEP 2 OF 5"))
        screen.tap("Skip")
        // Skipping partway must still record the pages as seen.
        assertTrue(HowToUsePrefs(RuntimeEnvironment.getApplication()).seen())
        // A second launch must skip the pages and show the start sheet; the pages then reopen only
        // from the account menu.
        val again = launchClient()
        assertTrue(again.dump(), again.waitForText("How do you want to start?"))
        assertNull(again.find("STEP 1 OF 5"))
        again.tap("Later")
        again.tap("Account")
        again.tap("How to use KAVIX")
        assertTrue(again.dump(), again.waitForText("STEP 1 OF 5"))
    }

    @Test
    fun j55HelpTopicsOpenOneAtATime() {
        val screen = shellSignedIn(backend)
        screen.tap("Account")
        screen.tap("User guide & tour")
        val plans = UserGuide.topics.single { it.id == "plans" }
        // A topic's body is hidden until its title is tapped.
        assertNull(screen.find(plans.body.first()))
        screen.tap(plans.title)
        assertTrue(screen.dump(), screen.waitForText(plans.body.first()))
        screen.tap(UserGuide.topics.single { it.id == "risk" }.title)
        // Opening a second topic must close the first.
        assertTrue(screen.waitUntil { screen.find(plans.body.first()) == null })
    }

    @Test
    fun j56TermsOpenAndSwitchDocuments() {
        val screen = shellSignedIn(backend)
        screen.tap("Account")
        screen.tap("Terms & risk disclosure")
        assertTrue(screen.dump(), screen.waitForText("How KAVIX AI works, and what you agree to by using it."))
        screen.tap("Risk Disclosure")
        assertTrue(screen.dump(), screen.waitForText("Leveraged trading can lose money quickly."))
        // Switching documents replaces the first text rather than adding to it.
        assertFalse(screen.texts().contains("How KAVIX AI works, and what you agree to by using it."))
    }
}
