package com.sellatia.trader.notify

import android.Manifest
import android.app.NotificationManager
import com.sellatia.trader.data.KavixNotification
import com.sellatia.trader.data.NotificationFeed
import com.sellatia.trader.notify.TradeAlertDedupe.Memory
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Background trade alerts: what is new (TradeAlertDedupe) and how TradeAlerts posts it. */
@RunWith(RobolectricTestRunner::class)
class TradeAlertsTest {

    private val now = Instant.parse("2026-03-01T12:00:00Z").toEpochMilli()
    private fun at(minutesAgo: Long) = Instant.ofEpochMilli(now - minutesAgo * 60_000L).toString()
    private fun note(id: String, createdAt: String, read: Boolean = false, category: String = "TRADING", title: String = "t") =
        KavixNotification(id, category, title, "body", null, if (read) createdAt else null, createdAt)

    @Test
    fun theFirstCheckForAUserOnlyRecordsTheFeed() {
        val first = TradeAlertDedupe.select(Memory(), "u1", listOf(note("a", at(5)), note("b", at(1))), now)
        assertTrue(first.show.isEmpty())
        assertEquals(Memory("u1", true, now - 60_000L, listOf("a", "b")), first.memory)
        val otherUser = TradeAlertDedupe.select(first.memory, "u2", listOf(note("c", at(0))), now)
        assertTrue(otherUser.show.isEmpty())
        assertEquals(listOf("c"), otherUser.memory.seen)
    }

    @Test
    fun laterChecksShowOnlyNewUnreadRecentAlertsNewestThreeOldestFirst() {
        val memory = Memory("u1", true, now - 10 * 60_000L, listOf("seen"))
        val feed = listOf(
            note("seen", at(1)), note("read", at(1), read = true), note("stale", at(11 + 3)), note("skewed", at(11)),
            note("n1", at(4)), note("n2", at(3)), note("n3", at(2)), note("undated", "yesterday"),
        )
        val pick = TradeAlertDedupe.select(memory, "u1", feed, now)
        assertEquals(listOf("n2", "n3", "undated"), pick.show.map { it.id })
        assertEquals(2, pick.overflow)
        assertEquals(now - 60_000L, pick.memory.watermark)
        assertEquals(listOf("seen", "read", "stale", "skewed", "n1", "n2", "n3", "undated"), pick.memory.seen)
        val again = TradeAlertDedupe.select(pick.memory, "u1", feed, now)
        assertTrue(again.show.isEmpty())
        val old = TradeAlertDedupe.select(Memory("u1", true, 0L), "u1", listOf(note("x", at(13 * 60))), now)
        assertTrue(old.show.isEmpty())
    }

    @Test
    fun memoryKeepsTheLatestTwoHundredIds() {
        val memory = Memory("u1", true, 0L, (1..200).map { "old$it" })
        val seen = TradeAlertDedupe.select(memory, "u1", listOf(note("new", at(1))), now).memory.seen
        assertEquals(TradeAlertDedupe.MAX_SEEN, seen.size)
        assertEquals(listOf("old2", "new"), listOf(seen.first(), seen.last()))
    }

    @Test
    fun timesTitlesAndOverflowWords() {
        assertEquals(Instant.parse("2026-03-01T10:00:00Z").toEpochMilli(), TradeAlertDedupe.createdAtMillis("2026-03-01T12:00:00+02:00"))
        assertEquals(null, TradeAlertDedupe.createdAtMillis("12:00"))
        assertEquals("KAVIX AI trade update", TradeAlertDedupe.title(note("a", at(0), title = " ")))
        assertEquals("KAVIX AI account alert", TradeAlertDedupe.title(note("a", at(0), category = "BILLING", title = "")))
        assertEquals(80, TradeAlertDedupe.title(note("a", at(0), title = "x".repeat(99))).length)
        assertEquals("1 more update on your account. Open KAVIX AI to see it.", TradeAlertDedupe.overflowText(1))
        assertTrue(TradeAlertDedupe.overflowText(4).startsWith("4 more updates"))
    }

    @Test
    fun eachNewEventIsPostedOnceAndTheAskSurvivesSignOut() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        TradeAlerts.appVisible = false
        assertTrue(TradeAlerts.shouldAskPermission(app))
        TradeAlerts.markPermissionAsked(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val old = note("old", Instant.now().minusSeconds(60).toString())
        TradeAlerts.deliver(app, "u1", NotificationFeed(listOf(old), 1))
        assertEquals(0, posted.allNotifications.size)
        val feed = NotificationFeed(listOf(old, note("new", Instant.now().toString(), title = "EURUSD stop hit")), 2)
        TradeAlerts.deliver(app, "u1", feed)
        TradeAlerts.deliver(app, "u1", feed)
        val shown = posted.allNotifications.single()
        assertEquals(TradeAlerts.CHANNEL_TRADES, shown.channelId)
        TradeAlerts.reset(app)
        assertEquals(0, posted.allNotifications.size)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(TradeAlerts.shouldAskPermission(app))
    }
}
