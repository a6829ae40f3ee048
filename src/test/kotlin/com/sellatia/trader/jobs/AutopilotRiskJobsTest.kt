package com.sellatia.trader.jobs

import com.sellatia.trader.ClientState
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.data.RiskRewardSelection
import com.sellatia.trader.jobs.JobSeed.Companion.EMAIL
import com.sellatia.trader.jobs.JobSeed.Companion.signOut
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J24-J31: autopilot and risk, on the demo account the home shows. */
@RunWith(RobolectricTestRunner::class)
class AutopilotRiskJobsTest : StandInTest() {
    private lateinit var vm: ClientViewModel
    private lateinit var seed: JobSeed
    private lateinit var id: String
    private val st: ClientState get() = vm.state.value

    @After fun stop() { if (::vm.isInitialized) signOut(vm) }

    /** Signs in and waits for the first refresh (demo account, markets, plan); [enable] turns autopilot on from elsewhere. */
    private fun signIn(fund: Boolean = false, enable: Boolean = false) {
        vm = signedInVm(backend, EMAIL)
        seed = JobSeed(backend)
        id = seed.practiceId()
        if (fund) seed.fund(id)
        if (enable) seed.autopilot(id, "enable")
        waitFor { st.demo?.accountId == id && st.markets.isNotEmpty() && st.subscription != null }
    }

    @Test
    fun j24AutopilotSwitchIsBehindThePlanGate() {
        signIn()
        vm.setAutopilot(true)
        assertTrue("no plan: the subscribe prompt", st.subscribePrompt)
        assertEquals("DISABLED", seed.agentStatus(id))
        vm.dismissSubscribePrompt()
        assertFalse(st.subscribePrompt)
        backend.markPaid(EMAIL)
        vm.refresh()
        waitFor { st.planGate.canTrade }
        vm.setAutopilot(true)
        waitFor { st.message == "Autopilot is on." && st.autopilot?.agent?.status == "ACTIVE" }
        vm.setAutopilot(false)
        waitFor { st.message == "Autopilot is off." && st.autopilot?.agent?.status == "DISABLED" }
        assertEquals("DISABLED", seed.agentStatus(id))
    }

    @Test
    fun j25AutopilotStatusAndEventLog() {
        signIn(enable = true)
        vm.loadAutopilot()
        waitFor { st.autopilotEvents.isNotEmpty() }
        assertEquals("ACTIVE", st.autopilot!!.agent.status)
        assertEquals("RUN", st.autopilotEvents.first().type)
        assertTrue(st.autopilotEvents.any { it.type == "ENABLED" })
    }

    @Test
    fun j26RunACycleNowAndResume() {
        signIn(enable = true)
        vm.runAutopilotNow()
        waitFor { st.message == "Autopilot ran a cycle." && st.autopilotEvents.count { it.type == "RUN" } == 2 }
        seed.autopilot(id, "halt")
        vm.resumeAutopilot()
        waitFor { st.message == "Autopilot resumed." }
        assertEquals("ACTIVE", seed.agentStatus(id))
        waitFor { st.autopilot?.agent?.status == "ACTIVE" && st.autopilotEvents.first().type == "RESUMED" }
    }

    @Test
    fun j27EmergencyStopHaltsAutopilot() {
        signIn(enable = true)
        vm.haltAutopilot()
        waitFor { st.autopilot?.agent?.status == "HALTED" }
        assertEquals("Emergency stop from the Android app", st.autopilot!!.agent.haltReason)
        assertEquals("HALTED", seed.agentStatus(id))
    }

    @Test
    fun j28VetoWallListsTheRejectedTrades() {
        signIn()
        seed.evaluate(id, "0.10") // no funds on the account: the risk check refuses it
        vm.loadVetoWall()
        waitFor { st.vetoWall != null }
        assertEquals(1, st.vetoWall!!.summary.vetoed)
        assertEquals("VETO" to "EURUSD", st.vetoWall!!.entries.single().let { it.verdict to it.symbol })
    }

    @Test
    fun j29TradingStylesAndRiskPackages() {
        signIn(fund = true)
        vm.loadPackages()
        waitFor { st.riskPacks != null && st.styles.isNotEmpty() }
        assertEquals(5, st.styles.size)
        assertEquals("AI_GUARD" to 5, st.riskPacks!!.selected to st.riskPacks!!.packs.size)
        assertTrue(st.plansLoaded)
        vm.selectStyle("AI_SAFE")
        waitFor { st.riskPacks?.selected == "AI_SAFE" }
        assertEquals("AI_SAFE", st.selectedStyle)
        assertEquals("AI_SAFE", seed.profile(id).getString("package"))
    }

    @Test
    fun j30RiskRewardChoiceIsSavedWithinThePlan() {
        signIn()
        vm.loadRiskChoice()
        waitFor { st.riskChoice?.loaded == true }
        assertEquals(1.0, st.riskChoice!!.currentPct!!, 1e-9)
        assertNotNull(st.riskChoice!!.preview)
        vm.saveRiskReward(RiskRewardSelection("GROWTH", 2.0, 5.0, 20.0))
        waitFor { st.riskChoice?.busy == false }
        assertTrue("2 % is over the free plan's cap", st.riskChoice!!.planLimitHit)
        vm.saveRiskReward(RiskRewardSelection("SAFE", 0.5, 2.0, 5.0))
        waitFor { st.riskChoice?.saved == true }
        assertFalse(st.riskChoice!!.planLimitHit)
        assertEquals("the screen's preview names the saved choice", "SAFE" to true, st.riskChoice!!.preview!!.selected!!.let { it.key to it.saved })
        assertEquals(0.5, seed.profile(id).getDouble("riskPerTradePct"), 1e-9)
    }

    @Test
    fun j31ProfitObjectiveSizesThePacks() {
        signIn(fund = true)
        vm.loadPackages()
        waitFor { st.riskPacks != null }
        val goals = st.riskPacks!!.packs.mapNotNull { it.goalDailyPct?.toDoubleOrNull() } // the "Daily objective" chips
        assertTrue("the packs publish their daily goals", goals.isNotEmpty())
        vm.setObjectivePct(goals.max())
        waitFor { !st.objectivePending && st.riskPacks?.objective != null }
        val objective = st.riskPacks!!.objective!!
        assertEquals("3.00" to "300.00", objective.objectivePct to objective.objectiveAmount)
    }
}
