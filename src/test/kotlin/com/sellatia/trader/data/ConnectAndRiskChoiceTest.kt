/*
 * Tests parsing and merging of server search replies when connecting MetaTrader, reading a
 * server's kind, search queries and directory lookups, and the risk choices a plan allows.
 */
package com.sellatia.trader.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Server search when connecting MetaTrader, and the risk choice a plan allows. */
class ConnectAndRiskChoiceTest {

    @Test
    fun serverRepliesAreDedupedKeepingTheFirstSpelling() {
        // The reply mixes strings, objects, a number and a blank. Names are trimmed and
        // deduplicated without regard to case, keeping the first spelling, and non-names are
        // dropped. A reply with no servers key gives an empty list.
        val reply = JSONObject("""{"servers":["Alpha-Demo",{"name":"alpha-demo "},5," ",{"name":"Beta-Live"}]}""")
        assertEquals(listOf("Alpha-Demo", "Beta-Live"), MetaApiServerSearch.parse(reply))
        assertEquals(emptyList<String>(), MetaApiServerSearch.parse(JSONObject("{}")))
        // Found servers come first, trimmed, and blank and duplicate names from the second list
        // are dropped.
        assertEquals(listOf("Found-Real", "Known-Demo"), MetaApiServerSearch.merge(listOf(" Found-Real "), listOf("found-real", "Known-Demo", "")))
    }

    @Test
    fun serverKindAndSearchQueries() {
        // "Demo" in a name wins even when "Live" is present. "Real" gives REAL, and a name with
        // neither gives null.
        assertEquals(listOf("DEMO", "REAL", null), listOf("Alpha-Live-Demo", "Beta-Real2", "Gamma-Server").map(MetaApiServerSearch::kind))
        // The queries are the trimmed full text, then its first word if that differs. A
        // one-character input gives no queries.
        assertEquals(listOf("Alpha Trade", "Alpha"), MetaApiServerSearch.queries(" Alpha Trade "))
        assertEquals(listOf("FX Pro"), MetaApiServerSearch.queries("FX Pro"))
        assertEquals(emptyList<String>(), MetaApiServerSearch.queries("a"))
        val dir = listOf(
            DirectoryBroker("ic", "IC Markets", listOf("icm"), listOf(DirectoryServer("ICMarkets-Demo", "DEMO", "d"), DirectoryServer("ICMarkets-Live", "REAL", "d"))),
            DirectoryBroker("xm", "XM Global", servers = listOf(DirectoryServer("XMGlobal-Demo", "DEMO", "d"))),
        )
        // A directory broker matches on an alias ("icm"), an id ("xm") or a server name ("demo"),
        // ignoring case.
        assertEquals(listOf("ICMarkets-Demo", "ICMarkets-Live"), MetaApiServerSearch.knownServers(dir, "ICM"))
        assertEquals(listOf("ICMarkets-Demo", "XMGlobal-Demo"), MetaApiServerSearch.knownServers(dir, "demo"))
        assertEquals(listOf("XMGlobal-Demo"), MetaApiServerSearch.knownServers(dir, "xm"))
        // When the second and third arguments differ, listFor returns null.
        assertEquals("q", MetaApiServerSearch.listFor(false, "q", "q", "b"))
        assertNull(MetaApiServerSearch.listFor(false, "old", "new", "b"))
    }

    @Test
    fun riskChoicesAreAllowedUpToThePlanCap() {
        // A 1.0 cap allows the first two of the three choices, and a null cap allows all.
        assertEquals(listOf(true, true, false), RiskChoices.choices(1.0).map { it.allowed })
        assertEquals(listOf(true, true, true), RiskChoices.choices(null).map { it.allowed })
        // 2.0 over a 1.0 cap, and 0.98 under a 3.0 cap, both select BALANCED. With no saved value,
        // a 0.5 cap gives SAFE and a 0.1 cap gives BALANCED.
        assertEquals("BALANCED", RiskChoices.selected(RiskChoices.choices(1.0), 2.0).key)
        assertEquals("BALANCED", RiskChoices.selected(RiskChoices.choices(3.0), 0.98).key)
        assertEquals("SAFE", RiskChoices.selected(RiskChoices.choices(0.5), null).key)
        assertEquals("BALANCED", RiskChoices.selected(RiskChoices.choices(0.1), null).key)
        // 1% of 2,500 is 25, and a zero balance gives null.
        assertEquals(25.0, RiskChoices.money(2_500.0, 1.0)!!, 0.0)
        assertNull(RiskChoices.money(0.0, 1.0))
    }
}
