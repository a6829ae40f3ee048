/*
 * Exercises the voice desk's consent, draft, stop, target and unlock rules. answerOf and
 * secondAnswerOf map a spoken reply to YES, NO or OTHER. parseAction turns a server action into a
 * Draft or null, and parseUnlock reads the unlock state against the clock value it is given.
 */
package com.sellatia.trader.data

import com.sellatia.trader.data.VoiceDesk.Answer
import java.math.BigDecimal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The voice desk's spoken-consent and draft rules: nothing is placed without a clear yes. */
class VoiceDeskRulesTest {

    @Test
    fun aYesIsShortAllConsentAndAnyRefusalWins() {
        // A YES needs short text of consent words only. Any refusal word makes the answer NO even
        // beside haan, while numbers, other words or too many repeats give OTHER.
        val cases = mapOf("haan ji" to Answer.YES, "OK, please place it!" to Answer.YES, "ji" to Answer.OTHER, "haan nahi" to Answer.NO,
            "not now" to Answer.NO, "yes 2 lots" to Answer.OTHER, "sure thing" to Answer.OTHER, "yes yes yes yes yes yes" to Answer.OTHER)
        assertEquals(cases, cases.keys.associateWith(VoiceDesk::answerOf))
        // The second confirmation also accepts override phrases such as do it anyway. A bare don't
        // refuses, and a lone just is OTHER.
        val second = mapOf("yes do it anyway" to Answer.YES, "don't worry, just do it" to Answer.YES, "phir bhi karo" to Answer.YES,
            "don't" to Answer.NO, "just" to Answer.OTHER)
        assertEquals(second, second.keys.associateWith(VoiceDesk::secondAnswerOf))
    }

    @Test
    fun anOrderDraftNeedsASideLotsAndAStop() {
        // This body uses an order object without a type. The side is uppercased, lots are parsed
        // from text, a count of 9 is capped at 5, levelsFrom kavix sets kavixLevels and a blank
        // warning becomes null.
        val body = JSONObject("""{"order":{"symbol":"XAUUSD","side":"sell","lots":"0.10","sl":2350.5,"count":9,"levelsFrom":"kavix","warning":{"text":" "}}}""")
        val order = VoiceDesk.parseAction(body) as VoiceDesk.Draft.Order
        assertEquals("SELL", order.side)
        assertEquals(BigDecimal("0.10"), order.lots)
        assertEquals(BigDecimal("2350.5"), order.stopLoss)
        assertEquals(5, order.count)
        assertTrue(order.kavixLevels)
        assertNull(order.warning)
        // parseAction leaves the input JSON unchanged.
        assertFalse(body.getJSONObject("order").has("type"))
        // An order without sl, a side other than BUY or SELL, a close with no ids and an unknown
        // type all give null.
        assertNull(VoiceDesk.parseAction(JSONObject("""{"action":{"type":"order","symbol":"X","side":"BUY","lots":1}}""")))
        assertNull(VoiceDesk.parseAction(JSONObject("""{"action":{"type":"order","symbol":"X","side":"HOLD","lots":1,"sl":1}}""")))
        assertNull(VoiceDesk.parseAction(JSONObject("""{"action":{"type":"close","ids":[]}}""")))
        // A numeric id becomes text, and a close with no symbol is scoped to all.
        assertEquals(VoiceDesk.Draft.Close(null, listOf("7"), null, "all"), VoiceDesk.parseAction(JSONObject("""{"action":{"type":"close","symbol":null,"ids":[7]}}""")))
        assertNull(VoiceDesk.parseAction(JSONObject("""{"action":{"type":"dance"}}""")))
    }

    @Test
    fun stopsOnlyTightenAndTheDefaultTargetIsTwoR() {
        fun change(side: String, old: String?, new: String?) = VoiceDesk.Draft.Change("p", side, null, new?.let(::BigDecimal), null, old?.let(::BigDecimal), null)
        // A new stop further from price than the old one widens it. Removing an existing stop also
        // counts as widening, but setting a first stop does not.
        assertTrue(VoiceDesk.widensStop(change("BUY", "98", "97")))
        assertFalse(VoiceDesk.widensStop(change("BUY", "98", "99")))
        assertTrue(VoiceDesk.widensStop(change("SELL", "102", "103")))
        assertTrue(VoiceDesk.widensStop(change("SELL", "102", null)))
        assertFalse(VoiceDesk.widensStop(change("BUY", null, "90")))
        val buy = VoiceDesk.Draft.Order("X", "BUY", BigDecimal.ONE, 1, BigDecimal("98"), null, null, null, null, false, null, false)
        // The target sits two risk distances away. A buy at 100 with a stop at 98 gives 100 + 2 ×
        // 2 = 104, and a sell with a stop at 102 gives 96.
        assertEquals(BigDecimal("104"), VoiceDesk.targetFor(buy, BigDecimal("100")))
        assertEquals(BigDecimal("96"), VoiceDesk.targetFor(buy.copy(side = "SELL", stopLoss = BigDecimal("102")), BigDecimal("100")))
    }

    @Test
    fun anUnlockNeedsSecondsLeft() {
        // With 90 s left at clock 1,000, the until value is 1,000 + 90 × 1,000 = 91,000, and
        // minutes default to 30. When required is false, both flags read false despite unlocked
        // true, no until value is set and minutes come from the body. A null body gives null.
        assertEquals(VoiceDesk.Unlock(true, true, 91_000L, 30), VoiceDesk.parseUnlock(JSONObject("""{"unlocked":true,"leftSec":90}"""), 1_000L))
        assertEquals(VoiceDesk.Unlock(false, false, null, 10), VoiceDesk.parseUnlock(JSONObject("""{"required":false,"unlocked":true,"leftSec":0,"minutes":10}"""), 1_000L))
        assertNull(VoiceDesk.parseUnlock(null, 0L))
    }
}
