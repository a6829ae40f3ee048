/*
 * Robolectric tests of autopilot and risk settings on the account the bridge trades, with the
 * practice account funded and its autopilot on beside it. signIn seeds the backend through JobSeed
 * and waits until the view model's state reflects every seeded fact and shows the REAL view. Each
 * test then drives the view model, or the signed-in shell's screen, and checks both the client
 * state and the backend's record read back through the seed. Several tests assert that the
 * practice account's agent stays ACTIVE, so an action on the app account must never reach the
 * other one. Teardown signs out whenever a test got as far as creating the view model.
 */
package com.sellatia.trader.jobs

import com.sellatia.trader.ClientState
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.RiskRewardSelection
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.jobs.JobSeed.Companion.EMAIL
import com.sellatia.trader.jobs.JobSeed.Companion.signOut
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J24-J31: autopilot and risk in the REAL view of a bridge link beside the started demo: on the app's own account, which the bridge trades. */
@RunWith(RobolectricTestRunner::class)
class AutopilotRiskJobsTest : StandInTest() {
    /**
     * Set by signIn; a test that uses vm, seed, id or demo before calling signIn fails with an
     * uninitialized-property error.
     */
    private lateinit var vm: ClientViewModel
    private lateinit var seed: JobSeed
    private lateinit var id: String
    private lateinit var demo: String
    /**
     * A getter, so every assertion reads the newest state snapshot rather than one captured
     * earlier.
     */
    private val st: ClientState get() = vm.state.value

    /**
     * The isInitialized check keeps a test that failed before signIn from raising a second error
     * during teardown.
     */
    @After fun stop() { if (::vm.isInitialized) signOut(vm) }

    /** Signs in with the demo started (funded, its autopilot on) and an MT5 demo linked through the bridge, and waits for the REAL view
     *  to read the app account (markets, plan); [enable] turns the app account's autopilot on from elsewhere; [screen] is the shell signed in;
     *  [server] is the bridge's broker server. */
    private fun signIn(enable: Boolean = false, screen: Screen? = null, server: String = "srv_orion_demo") {
        // With a screen given, the activity's own view model is used, so taps and direct calls act
        // on one shared state.
        vm = screen?.client ?: signedInVm(backend, EMAIL)
        seed = JobSeed(backend)
        demo = seed.practiceId()
        seed.fund(demo)
        // The practice autopilot is switched on first, so later assertions can prove it was left
        // alone.
        seed.autopilot(demo, "enable")
        id = seed.appId()
        // The returned connection id is what the wait below compares with the linked connection.
        val link = seed.bridge("5012345", server)
        if (enable) seed.autopilot(id, "enable")
        // The balance is read from the backend before refresh; matching it in the state proves the
        // view shows the app account and not the practice one.
        val balance = seed.balance(id)
        vm.refresh()
        // All five conditions sit in one wait because refresh may fill these parts of the state at
        // different moments.
        waitFor { st.linkedConnection?.id == link && st.demo?.accountId == demo && st.accountState?.balance == balance && st.markets.isNotEmpty() && st.subscription != null }
        assertEquals(AccountView.REAL, st.shownAccount)
    }

    /**
     * Checks that turning autopilot on, or resuming it, is refused without a plan, while stopping
     * is not refused.
     */
    @Test
    @Config(qualifiers = "w400dp-h860dp-xhdpi")
    fun j24AutopilotSwitchIsBehindThePlanGate() {
        val screen = shellSignedIn(backend)
        signIn(screen = screen, server = "srv_orion_live") // real money: the bridge links a real server
        // With no plan, the switch only raises the subscribe prompt, and the backend agent stays
        // DISABLED.
        vm.setAutopilot(true)
        assertTrue("no plan: the subscribe prompt", st.subscribePrompt)
        assertEquals("DISABLED", seed.agentStatus(id))
        vm.dismissSubscribePrompt()
        assertFalse(st.subscribePrompt)
        screen.tap("Autopilot") // stop, then resume on the log page: no way round the plan gate either
        screen.tap("Autopilot log & controls")
        screen.tap("Stop now")
        // Stopping goes through without a plan; only resuming meets the gate.
        waitFor { st.autopilot?.agent?.status == "HALTED" }
        screen.tap("Resume")
        val refusal = "Autopilot on a real account needs an active plan"
        assertTrue("the refusal on the log page: " + screen.dump(), screen.waitForText(refusal))
        assertTrue(st.subscribePrompt)
        assertTrue("the stop's message clears itself", screen.waitUntil(8_000) { st.message == null })
        assertEquals(refusal to "HALTED", st.error to seed.agentStatus(id)) // the refusal outlives the message's timer
        screen.tap("Back")
        assertTrue("the refusal on the shell: " + screen.dump(), screen.waitForText(refusal))
        // After the account is marked paid, canTrade is awaited from the refreshed state before
        // resuming, because the gate is read from that state.
        backend.markPaid(EMAIL)
        vm.refresh()
        waitFor { st.planGate.canTrade }
        vm.resumeAutopilot()
        // Each toggle waits for both the message and the agent status, so the view and the backend
        // are seen to agree before the next toggle.
        waitFor { st.message == "Autopilot resumed." && st.autopilot?.agent?.status == "ACTIVE" }
        vm.setAutopilot(false)
        waitFor { st.message == "Autopilot is off." && st.autopilot?.agent?.status == "DISABLED" }
        vm.setAutopilot(true)
        waitFor { st.message == "Autopilot is on." && st.autopilot?.agent?.status == "ACTIVE" }
        assertEquals("ACTIVE", seed.agentStatus(id))
        assertEquals("the demo's autopilot is left alone", "ACTIVE", seed.agentStatus(demo))
    }

    @Test
    fun j25AutopilotStatusAndEventLog() {
        signIn(enable = true)
        vm.loadAutopilot()
        // enable = true in signIn means the log already holds events when it loads.
        waitFor { st.autopilotEvents.isNotEmpty() }
        assertEquals("ACTIVE", st.autopilot!!.agent.status)
        // The first event must be RUN, and an ENABLED event from signIn's enable call must appear
        // somewhere in the log.
        assertEquals("RUN", st.autopilotEvents.first().type)
        assertTrue(st.autopilotEvents.any { it.type == "ENABLED" })
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp-xhdpi")
    fun j26RunACycleNowStopResumeAndCloseFromTheLog() {
        val screen = shellSignedIn(backend)
        signIn(screen = screen)
        val position = seed.openPosition(id, "0.01") // before the agent's first pass, which may fill every free slot
        // Enabled only after the position exists, so the agent's first pass finds the position
        // already open.
        seed.autopilot(id, "enable")
        vm.refresh()
        waitFor { st.openPositions.any { it.id == position } && st.autopilot?.agent?.status == "ACTIVE" }
        screen.tap("Autopilot")
        screen.tap("Autopilot log & controls")
        screen.tap("Run a pass now")
        // Two RUN events: the agent's own pass after it was enabled, plus the pass requested by
        // the tap.
        waitFor { st.message == "Autopilot ran a cycle." && st.autopilotEvents.count { it.type == "RUN" } == 2 }
        screen.tap("Stop now")
        waitFor { st.autopilot?.agent?.status == "HALTED" }
        screen.tap("Resume")
        waitFor { st.message == "Autopilot resumed." && st.autopilot?.agent?.status == "ACTIVE" }
        // The ids are captured before closing, so the check below can tell that the first one is
        // gone.
        val shown = st.openPositions.map { it.id }
        screen.tap("Open positions · close")
        screen.tap("Close") // the first position's
        waitFor { st.message == "Position closed." && shown.first() !in st.openPositions.map { it.id } }
        assertEquals("the demo's autopilot is left alone", "ACTIVE", seed.agentStatus(demo))
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp-xhdpi")
    fun j27EmergencyStopHaltsAutopilot() {
        val screen = shellSignedIn(backend)
        signIn(enable = true, screen = screen)
        screen.tap("Autopilot")
        screen.tap("Emergency stop")
        // The confirmation dialog must appear before its STOP button can be tapped.
        assertTrue(screen.dump(), screen.waitForText("Stop KAVIX now?"))
        screen.tap("STOP KAVIX")
        waitFor { st.autopilot?.agent?.status == "HALTED" }
        // The halt reason records that the stop came from the app.
        assertEquals("Emergency stop from the Android app", st.autopilot!!.agent.haltReason)
        assertEquals("HALTED" to "ACTIVE", seed.agentStatus(id) to seed.agentStatus(demo))
    }

    @Test
    fun j28VetoWallListsTheRejectedTrades() {
        signIn()
        seed.setProfile(id, org.json.JSONObject().put("minRiskReward", 3))
        // The minimum is set to 3, so the trade evaluated here falls under it and must show up as
        // a veto.
        seed.evaluate(id, "0.01") // a reward of twice the risk, under the account's minimum: the risk check refuses it
        vm.loadVetoWall()
        waitFor { st.vetoWall != null }
        assertEquals(1, st.vetoWall!!.summary.vetoed)
        // single also proves the wall holds exactly one entry, for EURUSD.
        assertEquals("VETO" to "EURUSD", st.vetoWall!!.entries.single().let { it.verdict to it.symbol })
    }

    @Test
    fun j29TradingStylesAndRiskPackages() {
        signIn()
        vm.loadPackages()
        waitFor { st.riskPacks != null && st.styles.isNotEmpty() }
        // Five styles and five packs, with AI_GUARD selected by default.
        assertEquals(5, st.styles.size)
        assertEquals("AI_GUARD" to 5, st.riskPacks!!.selected to st.riskPacks!!.packs.size)
        // Loading packages also loads the plans.
        assertTrue(st.plansLoaded)
        vm.selectStyle("AI_SAFE")
        waitFor { st.riskPacks?.selected == "AI_SAFE" }
        assertEquals("AI_SAFE", st.selectedStyle)
        // The choice is checked in the backend profile too, not only in the view's state.
        assertEquals("AI_SAFE", seed.profile(id).getString("package"))
    }

    @Test
    fun j30RiskRewardChoiceIsSavedWithinThePlan() {
        signIn()
        vm.loadRiskChoice()
        // Waits for loaded so the default and preview below are read from the loaded choice.
        waitFor { st.riskChoice?.loaded == true }
        // The default risk per trade is 1.0 %.
        assertEquals(1.0, st.riskChoice!!.currentPct!!, 1e-9)
        assertNotNull(st.riskChoice!!.preview)
        vm.saveRiskReward(RiskRewardSelection("GROWTH", 2.0, 5.0, 20.0))
        // Waits for busy to clear rather than for saved, because this save is refused.
        waitFor { st.riskChoice?.busy == false }
        assertTrue("2 % is over the free plan's cap", st.riskChoice!!.planLimitHit)
        // A 0.5 % risk is within the free plan's cap, so this save succeeds and clears the limit
        // flag.
        vm.saveRiskReward(RiskRewardSelection("SAFE", 0.5, 2.0, 5.0))
        waitFor { st.riskChoice?.saved == true }
        assertFalse(st.riskChoice!!.planLimitHit)
        assertEquals("the screen's preview names the saved choice", "SAFE" to true, st.riskChoice!!.preview!!.selected!!.let { it.key to it.saved })
        // The saved 0.5 % must also reach the backend profile.
        assertEquals(0.5, seed.profile(id).getDouble("riskPerTradePct"), 1e-9)
    }

    @Test
    fun j31ProfitObjectiveSizesThePacks() {
        signIn()
        vm.loadPackages()
        waitFor { st.riskPacks != null }
        val goals = st.riskPacks!!.packs.mapNotNull { it.goalDailyPct?.toDoubleOrNull() } // the "Daily objective" chips
        assertTrue("the packs publish their daily goals", goals.isNotEmpty())
        // The largest published daily goal is chosen; the test expects it to be 3 %.
        vm.setObjectivePct(goals.max())
        waitFor { !st.objectivePending && st.riskPacks?.objective != null }
        val objective = st.riskPacks!!.objective!!
        // For example, a balance of 10000 gives 10000 × 0.03 = 300.00. setScale(2) has no rounding
        // mode and throws when nonzero digits remain past the second place, so the balance must
        // give an exact cent amount.
        assertEquals("3.00" to BigDecimal(seed.balance(id)).multiply(BigDecimal("0.03")).setScale(2).toPlainString(), objective.objectivePct to objective.objectiveAmount)
    }
}
