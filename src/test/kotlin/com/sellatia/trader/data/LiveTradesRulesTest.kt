/*
 * Exercises LiveTradesRules, the display rules for open broker positions. It covers ordering by
 * open time, tagging where a trade came from, the polling back-off, the freshness line, and the
 * totals, level, header and empty-list strings. Each position comes from pos, which fixes symbol,
 * side, volume and price and leaves the tested fields null unless given.
 */
package com.sellatia.trader.data

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LiveTradesRulesTest {

    private fun pos(ticket: String, openedAt: String? = null, comment: String? = null, magic: String? = null, profit: String? = null, swap: String? = null) =
        BrokerPositionPreview(ticket, "EURUSD", "BUY", "0.10", "1.0850", profit, swap = swap, magic = magic, comment = comment, openedAt = openedAt)

    @Test
    fun newestFirstThenTicketUnreadableTimesLast() {
        // Tickets tie-break as numbers, not text, so 10 sorts before 9 at the same time. Missing
        // or unreadable times sort after all readable ones, here 7 and then 5.
        val list = listOf(pos("5"), pos("9", "2026-01-01T09:00:00Z"), pos("10", "2026-01-01T09:00:00Z"), pos("2", "2026-01-02T09:00:00Z"), pos("7", "junk"))
        assertEquals(listOf("2", "10", "9", "7", "5"), LiveTradesRules.sorted(list).map { it.ticket })
    }

    @Test
    fun provenanceComesFromTheCommentPrefixOrTheMagicNumber() {
        // The comment prefix is matched ignoring case and leading spaces, and the Rules form is
        // told apart from the plain AI prefix.
        assertEquals(LiveTradesRules.Source.KAVIX_RULES, LiveTradesRules.source(pos("1", comment = " kavixai-Rules-1")))
        assertEquals(LiveTradesRules.Source.AI, LiveTradesRules.source(pos("1", comment = "KAVIXAI-42")))
        // Without a recognised prefix, KAVIX_METAAPI_MAGIC alone marks AI. Any other comment, even
        // an empty one, is MANUAL, and a position with neither comment nor magic gives null.
        assertEquals(LiveTradesRules.Source.AI, LiveTradesRules.source(pos("1", magic = LiveTradesRules.KAVIX_METAAPI_MAGIC)))
        assertEquals(LiveTradesRules.Source.MANUAL, LiveTradesRules.source(pos("1", comment = "my rules", magic = "1")))
        assertEquals(LiveTradesRules.Source.MANUAL, LiveTradesRules.source(pos("1", comment = "")))
        assertNull(LiveTradesRules.source(pos("1")))
    }

    @Test
    fun pollingBacksOffAfterDegradedReadings() {
        // The argument is the count of degraded readings in a row. The delay starts at 15 s,
        // doubles per reading and stays at 60 s from the second reading on.
        assertEquals(listOf(15_000L, 30_000L, 60_000L, 60_000L), listOf(0, 1, 2, 9).map(LiveTradesRules::metaApiDelay))
    }

    @Test
    fun freshnessLineReadsReconnectingFirstThenTheAge() {
        // Reconnecting overrides any age, and a null read time shows the reading text.
        assertEquals("Reconnecting…", LiveTradesRules.status(1_000L, 2_000L, reconnecting = true))
        assertEquals("Live · reading…", LiveTradesRules.status(null, 2_000L, false))
        // A read time later than now reads as just now. Under a minute the line shows whole
        // seconds (59,999 ms reads 59 s), and beyond that whole minutes (125,000 ms reads 2 min).
        assertEquals("Live · updated just now", LiveTradesRules.status(5_000L, 2_000L, false))
        assertEquals("Live · updated 59 s ago", LiveTradesRules.status(0L, 59_999L, false))
        assertEquals("Live · updated 2 min ago", LiveTradesRules.status(0L, 125_000L, false))
    }

    @Test
    fun figuresSkipWhatCannotBeRead() {
        // Unreadable and NaN profits are skipped: 2.5 + (−4) = −1.5. When no profit can be read,
        // the total is null rather than 0.
        assertEquals(-1.5, LiveTradesRules.floatingTotal(listOf(pos("1", profit = "2.5"), pos("2", profit = "-4"), pos("3", profit = "NaN"), pos("4", profit = "x")))!!, 1e-9)
        assertNull(LiveTradesRules.floatingTotal(listOf(pos("1"))))
        val utc = ZoneOffset.UTC
        // The open time is shown in the given zone, and the swap with a real minus sign and two
        // decimals. A zero swap and a missing time are left out.
        assertEquals("no SL · no TP · 09:42 · swap −0.50", LiveTradesRules.levels(pos("1", "2026-01-01T09:42:00Z", swap = "-0.5"), utc))
        assertEquals("no SL · no TP", LiveTradesRules.levels(pos("1", swap = "0"), utc))
        // Only present figures are listed: a margin level of 1234.56 reads 1,234.6%, with one
        // decimal and grouping.
        assertEquals(listOf("Margin level" to "1,234.6%"), LiveTradesRules.headerFields(BrokerFigures("x", null, null, null, "1234.56", null, null, null), "USD"))
        assertEquals("No open trades · Autopilot is scanning (last scan 09:42)", LiveTradesRules.emptyLine(true, "2026-01-01T09:42:00Z", utc))
        // The last-scan note appears only while autopilot is on.
        assertEquals("No open trades", LiveTradesRules.emptyLine(false, "2026-01-01T09:42:00Z", utc))
    }
}
