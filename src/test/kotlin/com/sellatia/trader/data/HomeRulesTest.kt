/*
 * Checks two pure rule sets. HomeStates.cards turns the plan gate and six flags into the ordered
 * prompt cards for the home screen, and stepsDone places a card in the setup progress.
 * AppUpdates.newer reads an update manifest and returns an offer only for a higher build code at
 * an accepted https address.
 */
package com.sellatia.trader.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What the home screen asks for next, and which update notice it may show. */
class HomeRulesTest {

    /**
     * The defaults describe a fully set-up trader: an active plan, not a guest, nothing being
     * checked, linked, online, no activation wait and autopilot on. With these inputs, cards()
     * with no arguments must return an empty list, so each assertion changes only the inputs it
     * names.
     */
    private fun cards(gate: PlanGate = PlanGate.Active(null), guest: Boolean = false, checking: Boolean = false, linked: Boolean = true,
                      online: Boolean = true, activation: Boolean = false, autopilot: Boolean = true) =
        HomeStates.cards(gate, guest, checking, linked, online, activation, autopilot)

    @Test
    fun thePlanComesFirstThenTheLinkThenActivationThenAutopilot() {
        // A guest sees no cards even without a plan, and an Unknown gate shows nothing until the
        // plan is read.
        assertEquals(emptyList<HomeCard>(), cards(PlanGate.NeedsPlan, guest = true))
        assertEquals(emptyList<HomeCard>(), cards(PlanGate.Unknown))
        // NeedsPlan shows only CHOOSE_PLAN, even while unlinked and checking, so the link card
        // waits for the plan.
        assertEquals(listOf(HomeCard.CHOOSE_PLAN), cards(PlanGate.NeedsPlan, checking = true, linked = false))
        assertEquals(listOf(HomeCard.PLAN_PENDING), cards(PlanGate.Pending("P")))
        // While checking is true, an unlinked trader on a trial gets no CONNECT_MT5 card, though
        // checking does not hide CHOOSE_PLAN above.
        assertEquals(emptyList<HomeCard>(), cards(PlanGate.Trial(null), checking = true, linked = false))
        assertEquals(listOf(HomeCard.CONNECT_MT5), cards(linked = false, online = false))
        // WAITING_ACTIVATION and RECONNECTING can show together in that order, and an activation
        // wait hides the autopilot prompt.
        assertEquals(listOf(HomeCard.WAITING_ACTIVATION, HomeCard.RECONNECTING), cards(activation = true, online = false))
        assertEquals(listOf(HomeCard.WAITING_ACTIVATION), cards(activation = true, autopilot = false))
        assertEquals(listOf(HomeCard.RECONNECTING), cards(online = false))
        assertEquals(listOf(HomeCard.TURN_ON_AUTOPILOT), cards(autopilot = false))
        assertEquals(emptyList<HomeCard>(), cards())
        // Here stepsDone gives 0 for a pending plan, 1 when the broker link is missing and 2 when
        // only the connection is down.
        assertEquals(listOf(0, 1, 2), listOf(HomeCard.PLAN_PENDING, HomeCard.CONNECT_MT5, HomeCard.RECONNECTING).map(HomeStates::stepsDone))
    }

    @Test
    fun onlyANewerBuildFromATrustedHostIsOffered() {
        fun manifest(code: Int, url: String) = """{"versionCode":$code,"url":"$url","notes":"n"}"""
        assertEquals(AppUpdate(40, "40", "https://dl.vendor.example/a.apk", "n", false), AppUpdates.newer(manifest(40, "https://dl.vendor.example/a.apk"), 36))
        assertEquals(40, AppUpdates.newer(manifest(40, "https://play.google.com/store"), 36)?.versionCode)
        assertNull(AppUpdates.newer(manifest(36, "https://vendor.example/a.apk"), 36))
        // Plain http and a host that merely ends in the same text both give null, as do unparsable
        // or null manifests.
        assertNull(AppUpdates.newer(manifest(40, "http://vendor.example/a.apk"), 36))
        assertNull(AppUpdates.newer(manifest(40, "https://evilvendor.example/a.apk"), 36))
        assertNull(AppUpdates.newer("not json", 36))
        assertNull(AppUpdates.newer(null, 36))
    }
}
