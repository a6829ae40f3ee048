/*
 * Robolectric tests of the broker-connection flow. Each test signs in, either through signIn or
 * through the full shell, and opens the flow with openFlow, which waits until the broker list has
 * loaded and nothing is busy. The test then moves the flow through its ConnectStep values by
 * view-model calls or by screen taps. The flow getter reads connectFlow from the newest state and
 * fails with a message once the flow has closed, so each flow read also checks the flow is still
 * open. Backend effects are confirmed through JobSeed and SavedAccountsStore, and teardown signs
 * out when a view model exists.
 */
package com.sellatia.trader.jobs

import com.sellatia.trader.ClientState
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.data.MetaOnboardingStep
import com.sellatia.trader.data.SavedAccount
import com.sellatia.trader.data.SavedAccountsStore
import com.sellatia.trader.data.executionTile
import com.sellatia.trader.jobs.JobSeed.Companion.EMAIL
import com.sellatia.trader.jobs.JobSeed.Companion.signOut
import com.sellatia.trader.ui.client.ConnectFlowState
import com.sellatia.trader.ui.client.ConnectStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J18-J23: connecting a broker account. */
@RunWith(RobolectricTestRunner::class)
class ConnectJobsTest : StandInTest() {
    private lateinit var vm: ClientViewModel
    private val st: ClientState get() = vm.state.value
    private val flow: ConnectFlowState get() = checkNotNull(st.connectFlow) { "the connect flow is closed" }

    @After fun stop() { if (::vm.isInitialized) signOut(vm) }

    /**
     * paid decides whether the signed-in user starts on a paid plan.
     */
    private fun signIn(paid: Boolean = false) {
        vm = signedInVm(backend, EMAIL, paid = paid)
        waitFor { st.subscription != null && st.demo != null } // the first refresh: the plan gate is known
    }

    private fun openFlow() {
        vm.openConnectFlow()
        // Until brokers are loaded, every later flow.brokers!! would throw.
        waitFor { flow.brokers != null && !flow.busy }
    }

    /** The MetaTrader login of J20, up to its onboarding. */
    private fun connectMt5() {
        openFlow()
        vm.connectOpenMeta()
        // The Boolean result tells whether the login was accepted to begin; false fails the
        // assertion at once.
        assertTrue(vm.connectMetaBegin("OrionMarkets-Demo", "7012345", "secret12", "DEMO"))
        // Waits up to 30 seconds for the onboarding to appear after the login is begun.
        waitFor(30_000) { st.connectFlow?.metaOnboarding != null }
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp-xhdpi")
    fun j18PickTypeBrokerServerDirectoryBrokerAdoptedServerAndSavedAccount() {
        val screen = shellSignedIn(backend)
        vm = screen.client
        waitFor { st.subscription != null && st.demo != null }
        val saved = SavedAccount("ORION", "Orion Markets", "brk_orion", "OrionMarkets-Live", "srv_orion_live", "REAL", "5551234", 1L)
        // Stored before the flow opens, so the flow lists it among the saved accounts.
        SavedAccountsStore(RuntimeEnvironment.getApplication()).save(saved)
        openFlow()
        assertEquals(listOf("5551234"), flow.saved.map { it.login })
        // false picks the path that leads to the BROKER step.
        vm.connectChooseType(false)
        assertEquals(ConnectStep.BROKER, flow.step)
        vm.connectChooseBroker(flow.brokers!!.first { it.code == "ORION" })
        waitFor { flow.step == ConnectStep.SERVER }
        // The server list must hold exactly these three servers, in this order.
        assertEquals(listOf("OrionMarkets-Demo", "OrionMarkets-Live", "OrionMarkets-Live2"), flow.servers!!.map { it.name })
        vm.connectChooseServer(flow.servers!![0])
        assertEquals(ConnectStep.START to "OrionMarkets-Demo", flow.step to flow.server?.name)
        // Going back to BROKER reaches the broker search, which the screen taps below use.
        vm.connectBackTo(ConnectStep.BROKER)
        assertTrue(screen.dump(), screen.waitForText("Find broker"))
        screen.type("Find broker", "lumen")
        screen.tap("CAN'T FIND YOUR BROKER?")
        assertTrue(screen.dump(), screen.waitForText("Help & support"))
        screen.tap("Back")
        screen.tap("Lumen Prime") // a directory broker with no listed server: its server is typed
        screen.waitUntil { flow.step == ConnectStep.SERVER }
        assertEquals(ConnectStep.SERVER to "Lumen Prime", flow.step to flow.picked?.name)
        screen.type("Your server name", "LumenPrime-Demo")
        screen.tap("Use this server")
        // waitUntil returns whether the condition was met, so a timeout fails here with the screen
        // dump.
        assertTrue(screen.dump(), screen.waitUntil { flow.step == ConnectStep.START && !flow.busy })
        assertEquals("Lumen Prime" to "DEMO", flow.broker?.name to flow.server?.kind)
        screen.type("MT5 login", "6012345")
        screen.tap("Start connection")
        assertTrue(screen.dump(), screen.waitUntil { flow.step == ConnectStep.VERIFY && !flow.busy })
        // At most three taps, and only while the step is still VERIFY, so the loop stops once the
        // flow moves on.
        repeat(3) { if (flow.step == ConnectStep.VERIFY) { screen.tap("Verify now"); screen.waitUntil { !flow.busy } } } // until the terminal reports
        // If three verifications were not enough, the step is still VERIFY and this assertion
        // fails.
        assertEquals(ConnectStep.ACTIVATE, flow.step)
        // Choosing the saved account jumps back to START, with its login prefilled and its server
        // id taken from the stored entry.
        vm.connectUseSaved(saved)
        assertEquals(ConnectStep.START, flow.step)
        assertEquals("5551234" to "srv_orion_live", flow.prefillLogin to flow.server?.id)
    }

    @Test
    fun j19BridgeConnectionStartsVerifiesAndActivates() {
        signIn(paid = true)
        openFlow()
        // Picks a broker straight away; no connection type is chosen first in this test.
        vm.connectChooseBroker(flow.brokers!!.first { it.code == "ORION" })
        waitFor { flow.step == ConnectStep.SERVER }
        vm.connectChooseServer(flow.servers!!.first { it.kind == "DEMO" })
        vm.connectBegin("5012345", "", "My PC")
        waitFor { flow.step == ConnectStep.VERIFY && !flow.busy }
        val start = flow.start!!
        assertNotNull("a new bridge agent is registered", start.bridgeAgentId)
        repeat(3) { if (flow.step == ConnectStep.VERIFY) { vm.connectVerifyNow(); waitFor { !flow.busy } } } // until the terminal reports
        assertEquals(ConnectStep.ACTIVATE, flow.step)
        // The activate step must report 21 symbols.
        assertEquals(21, flow.symbolCount)
        vm.connectActivateNow()
        waitFor { flow.step == ConnectStep.DONE }
        assertTrue(flow.authorization!!.executionEnabled)
        waitFor { st.linkedConnection?.id == start.connectionId }
        // The connected login must also be the one and only locally saved account.
        assertEquals("5012345", SavedAccountsStore(RuntimeEnvironment.getApplication()).load().single().login)
        vm.connectStartAutopilot() // AfterConnect's button: a bridge link switches the app's own account, which its terminal trades
        waitFor { !flow.metaAutopilotBusy && flow.metaAutopilotStarted }
        val seed = JobSeed(backend)
        // Only the app account's agent is switched on; this signIn never enabled the practice
        // account, so that one stays DISABLED.
        assertEquals("ACTIVE" to "DISABLED", seed.agentStatus(seed.appId()) to seed.agentStatus(st.demo!!.accountId))
    }

    @Test
    fun j20MetaTraderLoginSearchesServersConnectsPollsAndBinds() {
        signIn(paid = true)
        openFlow()
        assertTrue(flow.metaAvailable)
        vm.connectOpenMeta()
        assertEquals(ConnectStep.META, flow.step)
        vm.connectSearchServers("orion")
        waitFor { flow.metaServers?.contains("OrionMarkets-Demo") == true }
        assertTrue(vm.connectMetaBegin("OrionMarkets-Demo", "7012345", "wrong", "DEMO")) // a wrong password, then the right one
        // Waits for FAILED and for busy to clear before retrying, so the second login is not begun
        // while the first is still in flight.
        waitFor(30_000) { flow.metaStatus?.status == "FAILED" && !flow.busy }
        assertTrue(vm.connectMetaBegin("OrionMarkets-Demo", "7012345", "secret12", "DEMO"))
        waitFor(30_000) { flow.metaOnboarding != null }
        assertEquals("CONNECTED", flow.metaStatus!!.status)
        // single proves exactly one direct connection exists; it must be bound and be the linked
        // one.
        val row = st.directConnections.single()
        assertTrue(row.bound)
        assertEquals(row.id, st.linkedConnection?.id)
        // Onboarding begins at the AUTOPILOT step.
        assertEquals(MetaOnboardingStep.AUTOPILOT, flow.metaOnboarding!!.step)
    }

    @Test
    fun j21AfterConnectingConsentToAutopilotChooseRiskAndFinish() {
        signIn(paid = true)
        connectMt5()
        // The terms must be loaded before they can be accepted.
        waitFor { flow.metaOnboarding!!.terms != null }
        vm.metaAcceptAutopilot()
        waitFor { flow.metaOnboarding!!.run { step == MetaOnboardingStep.RISK && riskLoaded && !busy } }
        assertTrue(flow.metaOnboarding!!.autopilotOn)
        vm.metaSelectRisk(0.5)
        vm.metaSaveRisk()
        waitFor { flow.metaOnboarding!!.riskSaved }
        // The account id is captured now because finishing clears connectFlow, as the next
        // assertion checks.
        val account = flow.metaOnboarding!!.riskAccountId!!
        vm.metaFinishOnboarding()
        assertNull(st.connectFlow)
        val seed = JobSeed(backend)
        assertEquals(0.5, seed.profile(account).getDouble("riskPerTradePct"), 1e-9)
        // Either status is accepted for the agent after onboarding.
        assertTrue(seed.agentStatus(account) in setOf("ACTIVE", "PAUSED_OBJECTIVE"))
        waitFor { !executionTile(st.linkedConnection, false).amber } // Home: orders can be sent
    }

    @Test
    fun j22RealAccountWaitsForActivationAndCheckNowSeesIt() {
        signIn()
        // The seeded connection's second value is not needed here.
        val (conn, _) = JobSeed(backend).mt5("OrionMarkets-Live", "9012345")
        vm.refresh()
        waitFor { st.linkedConnection?.id == conn }
        // A real account on an unpaid plan must wait for activation.
        assertTrue(st.realActivationPending)
        vm.checkActivationNow()
        // lastCheckedAt proves a check ran, and checking false proves it has finished.
        waitFor { st.activation?.lastCheckedAt != null && st.activation?.checking == false }
        // The check reports that a paid plan is needed, so the account is not ready.
        assertTrue(st.activation!!.needsPaidPlan)
        assertFalse(st.activation!!.ready)
        backend.markPaid(EMAIL)
        vm.checkActivationNow()
        // After the account is marked paid, a second check must report it ready, which also clears
        // the pending flag.
        waitFor { st.activation?.ready == true }
        assertFalse(st.realActivationPending)
    }

    @Test
    fun j23DisconnectADirectAccount() {
        signIn()
        val (conn, _) = JobSeed(backend).mt5("OrionMarkets-Demo", "7012345")
        vm.refresh()
        waitFor { st.linkedConnection?.id == conn }
        vm.disconnectDirect(conn)
        // The wait covers both the confirmation message and the emptied connection list; the
        // linked connection must then be gone too.
        waitFor { st.message?.contains("disconnected") == true && st.directConnections.isEmpty() }
        assertNull(st.linkedConnection)
    }
}
