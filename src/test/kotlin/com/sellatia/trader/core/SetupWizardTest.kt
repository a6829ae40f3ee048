/*
 * Pins the six-step setup order and the wizard's rules for skipping, going back, resuming and
 * picking default choices.
 */
package com.sellatia.trader.core

import com.sellatia.trader.core.SetupWizard.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SetupWizardTest {

    @Test
    fun stepsRunAccountPlanConnectRiskAutopilotDone() {
        // generateSequence stops when next is null, so DONE is the last step, and walking previous
        // from DONE retraces the same path.
        val order = generateSequence(Step.ACCOUNT) { it.next }.toList()
        assertEquals(listOf(Step.ACCOUNT, Step.PLAN, Step.CONNECT, Step.RISK, Step.AUTOPILOT, Step.DONE), order)
        assertEquals((1..6).toList(), order.map { it.number })
        assertEquals(order.reversed(), generateSequence(Step.DONE) { it.previous }.toList())
        assertEquals(Step.PLAN, SetupWizard.afterSignUp())
    }

    @Test
    fun onlyAutopilotAndAnUntradableConnectMayBeSkipped() {
        // CONNECT becomes skippable only when canTrade is false.
        assertEquals(listOf(Step.AUTOPILOT), Step.entries.filter { SetupWizard.canSkip(it, canTrade = true) })
        assertEquals(listOf(Step.CONNECT, Step.AUTOPILOT), Step.entries.filter { SetupWizard.canSkip(it, canTrade = false) })
    }

    @Test
    fun backIsOfferedOnlyBetweenPlanAndDone() {
        assertEquals(listOf(Step.CONNECT, Step.RISK, Step.AUTOPILOT), Step.entries.filter(SetupWizard::canGoBack))
    }

    @Test
    fun resumeLandsOnARealStepNeverBeforeThePlan() {
        // A finished wizard or no saved step gives null. A saved 0 resumes at PLAN, 4 at RISK and
        // 9 at DONE, while Step.at(7) returns PLAN.
        assertNull(SetupWizard.resume(4, finished = true))
        assertNull(SetupWizard.resume(null, finished = false))
        assertEquals(Step.PLAN, SetupWizard.resume(0, finished = false))
        assertEquals(Step.RISK, SetupWizard.resume(4, finished = false))
        assertEquals(Step.DONE, SetupWizard.resume(9, finished = false))
        assertEquals(Step.PLAN, Step.at(7))
    }

    @Test
    fun defaultsPreferGoldIntradayThenPopularThenFirst() {
        // The default plan is gold_intraday if offered, otherwise a plan labelled "Most popular",
        // otherwise the first. An empty list gives null. The default server is a DEMO server if
        // one exists, otherwise the only server offered.
        assertEquals("gold_intraday", SetupWizard.defaultPlan(listOf("PRO", "gold_intraday")))
        assertEquals("PRO", SetupWizard.defaultPlan(listOf("BASIC", "PRO"), mapOf("PRO" to "Most popular")))
        assertEquals("BASIC", SetupWizard.defaultPlan(listOf("BASIC", "PRO")))
        assertNull(SetupWizard.defaultPlan(emptyList()))
        assertEquals("b", SetupWizard.defaultServer(listOf("a", "b"), mapOf("a" to "REAL", "b" to "DEMO")::getValue))
        assertEquals("a", SetupWizard.defaultServer(listOf("a"), { "REAL" }))
    }

    @Test
    fun commonBrokersComeFirstInTheirOwnOrderOnce() {
        // Common brokers are matched without regard to case and listed first, in their own order.
        // The later "XM" is dropped as a duplicate of "xm", and the remaining brokers keep their
        // input order.
        assertEquals(listOf("exness", "xm", "Zeta", "Alpha"), SetupWizard.orderBrokers(listOf("Zeta", "xm", "Alpha", "exness", "XM")))
    }
}
