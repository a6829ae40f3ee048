/*
 * Pins down the lenient JSON readers behind the plan, broker-connect, chat and risk screens.
 * PlanParsing reads the catalog and current subscription, MetaApiParsing reads connection rows,
 * and RealActivation and RealActivationRules cover real-account activation. SseParser reassembles
 * the streamed chat reply, and RiskPlanRules derives risk caps, presets and overrides. Missing or
 * null fields mostly fall back to defaults. The asserted failures are a plan without a code and
 * connectionsStrict on a body with no connections.
 */
package com.sellatia.trader.data

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The lenient parsers the plan, connect, chat and risk screens rest on. */
class ParsersTest {

    private fun json(text: String) = JSONObject(text)

    @Test
    fun catalogDropsInactivePlansAndSortsBySortOrderThenServerOrder() {
        // D is dropped for active false, but E with active null stays. C and E share sortOrder 1
        // and keep server order, A at 2 follows, and B, with no sortOrder, comes last.
        val c = PlanParsing.catalog(json("""{"plans":[{"code":"A","sortOrder":2,"monthlyPrice":9.99},{"code":"B"},{"code":"C","sortOrder":1},
            {"code":"D","sortOrder":0,"active":false},{"code":"E","sortOrder":1,"active":null}],"trialsEnabled":false}"""))
        assertEquals(listOf("C", "E", "A", "B"), c.plans.map { it.code })
        val a = c.plans[2]
        // A missing name falls back to the code, a missing price to an empty string and a missing
        // currency to USD. The number 9.99 comes back as the text 9.99.
        assertEquals("A", a.name)
        assertEquals("9.99", a.monthlyPrice)
        assertEquals("", c.plans[3].monthlyPrice)
        assertEquals("USD", a.currency)
        assertEquals(false, c.trialsEnabled)
        // A plan without a code is not skipped: the whole catalog read fails with JSONException.
        assertTrue(runCatching { PlanParsing.catalog(json("""{"plans":[{"code":"A"},{"name":"no code"}]}""")) }.exceptionOrNull() is JSONException)
    }

    @Test
    fun currentSubscriptionPrefersNestedFieldsAndTheNewestRequest() {
        // The nested subscription.plan wins over the flat planCode, and the trial block wins over
        // the subscription's own trialEndsAt. A text maxRiskPerTradePct is read as a number.
        val s = PlanParsing.current(json("""{"subscription":{"plan":{"code":"PRO","name":"Pro"},"planCode":"OLD","status":"CANCELLED","trialEndsAt":"x"},
            "trial":{"trialEndsAt":"2026-05-01","trialDaysLeft":3},"billing":{"available":true,"note":"n"},"accounts":{"accountsAllowed":2},"accountsUsed":1,
            "access":{"entitlements":{"maxRiskPerTradePct":"1.5","riskPackage":"AI_GUARD"}},
            "requests":[{"planCode":"GOLD_STARTER","createdAt":"2026-01-01"},{"afterState":{"requestedPlan":"GOLD_INTRADAY"},"planCode":"X","createdAt":"2026-02-01"}]}"""))
        assertEquals("PRO", s.planCode); assertEquals("Pro", s.planName); assertEquals("CANCELLED", s.status)
        assertEquals("2026-05-01", s.trialEndsAt); assertEquals(3, s.trialDaysLeft)
        assertEquals(2, s.accountsAllowed); assertEquals(1, s.accountsUsed)
        assertEquals(1.5, s.maxRiskPerTradePct!!, 0.0)
        // The pending plan comes from the newest request by createdAt, and its
        // afterState.requestedPlan beats its own planCode.
        assertEquals("GOLD_INTRADAY", s.pendingPlanCode)
        // Changing only the status to TRIAL clears pendingPlanCode, so the value is computed from
        // the status.
        assertNull(s.copy(status = "TRIAL").pendingPlanCode)
        val empty = PlanParsing.current(json("{}"))
        // An empty body yields false flags and a null status rather than an error.
        assertFalse(empty.billingAvailable || empty.trialUsed)
        assertNull(empty.status)
    }

    @Test
    fun metaApiRowsKeepOnlyMetaApiConnectionsWithCautiousDefaults() {
        // The bare number 7 and the BRIDGE row are dropped, leaving only the METAAPI rows.
        val rows = MetaApiParsing.connections(json("""{"connections":[7,{"id":"b","kind":"BRIDGE"},{"id":"m","kind":"METAAPI","label":"  ","ageSeconds":null,
            "account":{"kind":"REAL","leverage":null},"execution":{"realActivationRequired":true,"realActivation":{"state":"pending_kavix","message":"a plan and a check"},"mode":"COPY"}},
            {"id":"n","kind":"METAAPI","status":"CONNECTED","stale":false,"ageSeconds":0,"realActivation":"ACTIVE","executionMode":"DIRECT","label":"null"}]}"""))
        assertEquals(listOf("m", "n"), rows.map { it.id })
        val m = rows[0]
        // Row m has no status or stale field, so it reads as PENDING and stale. Its blank label
        // and null ageSeconds and leverage become null, and activation state, message and mode
        // come from the nested execution block.
        assertEquals("PENDING", m.status)
        assertTrue(m.stale); assertFalse(m.bound || m.killSwitch)
        assertNull(m.label); assertNull(m.ageSeconds); assertNull(m.leverage)
        assertEquals("pending_kavix", m.realActivation)
        assertEquals("a plan and a check", m.realActivationMessage)
        assertEquals("COPY", m.executionMode)
        val n = rows[1]
        assertEquals(0, n.ageSeconds); assertFalse(n.stale)
        assertEquals("ACTIVE", n.realActivation); assertEquals("DIRECT", n.executionMode)
        // Only blank labels are nulled; the text null is kept as written.
        assertEquals("null", n.label)
        assertTrue(MetaApiParsing.connections(json("{}")).isEmpty())
        // connections returns an empty list when the array is absent, while connectionsStrict
        // fails.
        assertTrue(runCatching { MetaApiParsing.connectionsStrict(json("{}")) }.isFailure)
    }

    @Test
    fun realActivationTakesTheServersWordElseTheRealBlock() {
        val row = MetaApiConnectionRow("c", "CONNECTED", null, "REAL", "USD", null, null, true, null, false, realActivationRequired = true)
        // A REAL account that needs activation and has no server word defaults to PENDING_KAVIX.
        // The server word is matched ignoring case, and a DEMO account gives NOT_NEEDED.
        assertEquals(RealActivation.PENDING_KAVIX, row.activation)
        assertEquals(RealActivation.ACTIVE, row.copy(realActivation = "active").activation)
        assertEquals(RealActivation.NOT_NEEDED, row.copy(accountKind = "DEMO").activation)
        // The server message is split on and, semicolons and the closing full stop. A null message
        // gives one default item.
        assertEquals(listOf("a paid plan", "a broker check", "KYC"), RealActivationRules.missing("a paid plan and a broker check; KYC."))
        assertEquals(listOf("a paid KAVIX plan"), RealActivationRules.missing(null))
        // Exactly two of the three activation states count as ready for ActivationWait.
        assertEquals(listOf(true, false, true), RealActivation.entries.map { ActivationWait("c", it).ready })
    }

    @Test
    fun streamFramesSurviveChunkSplitsAndBadFrames() {
        val p = SseParser()
        // A frame split across feeds is held back until its line ends.
        assertTrue(p.feed("data: {\"del").isEmpty())
        // CRLF ends a line and colon-led comment lines are ignored. Frames that are not JSON, or
        // that carry a null delta, produce no event.
        assertEquals(listOf(SseEvent(delta = "Hi")), p.feed("ta\":\"Hi\"}\r\n: ping\ndata: not json\ndata: {\"delta\":null}\n"))
        // The last frame has no newline, so it waits for finish. A second finish returns nothing
        // because the buffer is empty.
        assertTrue(p.feed("data: {\"done\":true,\"source\":\"kb\"}").isEmpty())
        assertEquals(listOf(SseEvent(done = true, source = "kb")), p.finish())
        assertTrue(p.finish().isEmpty())
    }

    @Test
    fun riskPlanCapsPresetsAndOverrides() {
        // An explicit package is kept. Otherwise AI_DAILY_TRADER passes through and AI_CUSTOM maps
        // to AI_GUARD.
        assertEquals("AI_DAILY_TRADER", RiskPlanRules.packageCode(null, "AI_DAILY_TRADER"))
        assertEquals("AI_GUARD", RiskPlanRules.packageCode(null, "AI_CUSTOM"))
        assertEquals("X", RiskPlanRules.packageCode("X", "AI_DAILY_TRADER"))
        // cap limits the percentage to 3.0 and leaves smaller values as they are.
        assertEquals(3.0, RiskPlanRules.cap(5.0), 0.0)
        assertEquals(2.0, RiskPlanRules.cap(2.0), 0.0)
        // With 2.75 every preset is available and the last one reads 2.8. With 0.5 only the first
        // preset is available.
        assertEquals(listOf(true, true, true), RiskPlanRules.presets(2.75).map { it.available })
        assertEquals(2.8, RiskPlanRules.presets(2.75).last().pct, 1e-9)
        assertEquals(listOf(true, false, false), RiskPlanRules.presets(0.5).map { it.available })
        // The entitlement 1.25 rounds to 1.3 and becomes the ceiling for the requested 9. Text 4
        // parses, the unparsable cooldown is dropped, null daily loss takes 3.0 and unknown keys
        // are ignored. minRiskReward appears at 2.0 although it was not sent.
        val o = RiskPlanRules.overrides(json("""{"riskPerTradePct":9,"maxOpenPositions":"4","cooldownMinutes":"soon","maxDailyLossPct":null,"other":1}"""), 1.25)
        assertEquals(mapOf("riskPerTradePct" to 1.3, "maxOpenPositions" to 4.0, "maxDailyLossPct" to 3.0, "minRiskReward" to 2.0), o)
        // atRisk is balance times percent: 2000 × 1.5% = 30. A zero or NaN balance gives null.
        assertEquals(30.0, RiskPlanRules.atRisk("2000", 1.5)!!, 1e-9)
        assertNull(RiskPlanRules.atRisk("0", 1.5)); assertNull(RiskPlanRules.atRisk("NaN", 1.5))
    }
}
