/*
 * Exercises the plan flows of a signed-in account that has no paid plan. Each test drives
 * ClientViewModel members and reads the results through the s shortcut after waitFor. In every
 * test the plan gate never reaches a state that can trade.
 */
package com.sellatia.trader.jobs

import android.os.Looper
import com.sellatia.trader.data.PlanGate
import com.sellatia.trader.data.UsdtPayments
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plans: J45 list, request, request with a note, trial; J46 USDT payment; J47 subscribe prompt. */
@RunWith(RobolectricTestRunner::class)
class PlansJobsTest : StandInTest() {
    private val email = "ann@example.com"

    @Test
    fun j45PlansAreListedRequestedWithAndWithoutANoteAndTheTrialIsRefused() {
        val vm = signedInVm(backend)
        vm.loadPlans()
        waitFor { vm.s.plansLoaded }
        // Three plans are listed in a fixed order, and trials are on.
        assertEquals(listOf("GOLD_STARTER", "GOLD_INTRADAY", "PRO_MONTHLY"), vm.s.plans.map { it.code })
        assertEquals(true, vm.s.trialsEnabled)
        assertEquals(PlanGate.NeedsPlan, vm.s.planGate)
        vm.requestPlan("GOLD_STARTER")
        // A request returns a receipt and moves the gate to Pending for that plan.
        waitFor { vm.s.planAction?.receipt != null && vm.s.planGate == PlanGate.Pending("GOLD_STARTER") }
        vm.requestPlanWithNote("GOLD_INTRADAY", "UPI")
        waitFor { vm.s.planGate == PlanGate.Pending("GOLD_INTRADAY") }
        // The note is stored on the server together with the payment method and the account email.
        assertEquals("Pay via: UPI · Contact: $email", backend.st.byEmail(email)!!.requests.last()["note"])
        vm.startTrial("GOLD_STARTER", 500.0)
        waitFor { vm.s.planAction?.error != null }
        // The server refuses the trial, so no trial is recorded and trading stays locked.
        assertTrue(vm.s.planAction!!.error!!.startsWith("No free month was granted"))
        assertNull(vm.s.planAction!!.trial)
        assertFalse(vm.s.planGate.canTrade)
    }

    @Test
    fun j46UsdtPaymentStartsTakesTheHashAndKeepsWaitingUnpaid() {
        val vm = signedInVm(backend)
        vm.payOpen("PRO_MONTHLY")
        waitFor { vm.s.payment?.usdtLoaded == true }
        val network = vm.s.payment!!.usdt!!.networks.first()
        // The first listed network is chosen by default.
        assertEquals(network.network, vm.s.payment!!.network)
        vm.payStartUsdt("PRO_MONTHLY")
        waitFor { vm.s.payment?.intent != null }
        assertEquals(network.address, vm.s.payment!!.intent!!.address)
        // A hash that is too short is rejected at once on the client with the network's hint, so
        // no wait is needed.
        vm.paySubmitHash("short")
        assertEquals(UsdtPayments.hashHint(network.network), vm.s.payment!!.error)
        // 64 characters pass the client check, and the intent moves to SUBMITTED.
        vm.paySubmitHash("a".repeat(64))
        waitFor { vm.s.payment?.intent?.status == "SUBMITTED" && vm.s.payment?.busy == false }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UsdtPayments.POLL_MS + 1_000))  // one poll
        vm.loadPlans()
        waitFor { vm.s.plansLoaded && vm.s.payment?.error == null }
        // The payment is still waiting after the poll, since it was never paid.
        assertTrue(vm.s.payment!!.intent!!.waiting)
        assertFalse(vm.s.planGate.canTrade)
        vm.payClose()
        assertNull(vm.s.payment)
    }

    @Test
    fun j47AutopilotWithoutAPlanAsksToSubscribeAndTheAskIsDismissed() {
        val vm = signedInVm(backend)
        waitFor { vm.s.account != null && vm.s.subscription != null }
        vm.setAutopilot(true)
        // Without a plan the prompt appears at once and nothing turns busy.
        assertTrue(vm.s.subscribePrompt)
        assertFalse(vm.s.busy)
        vm.dismissSubscribePrompt()
        assertFalse(vm.s.subscribePrompt)
    }
}
