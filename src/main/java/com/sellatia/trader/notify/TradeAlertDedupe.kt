/*
 * Picks which feed notifications become system alerts and returns an updated memory that the
 * caller must persist and pass back on the next call. The first call for a user, or after the user
 * changes, only records a baseline and shows nothing. Later calls show unread, unseen, recent
 * items, capped at three, and count the rest as overflow. Helpers parse timestamps and trim text
 * for display.
 */
package com.sellatia.trader.notify

import com.sellatia.trader.data.KavixNotification
import java.time.Instant
import java.time.OffsetDateTime

object TradeAlertDedupe {

    const val MAX_PER_CHECK = 3
    const val MAX_AGE_MS = 12L * 60L * 60L * 1000L
    const val MAX_SEEN = 200
    const val SKEW_MS = 2L * 60L * 1000L

    data class Memory(
        val userId: String? = null,
        val baselined: Boolean = false,
        val watermark: Long = 0L,
        val seen: List<String> = emptyList(),
    )

    data class Selection(
        val show: List<KavixNotification>,
        val overflow: Int,
        val memory: Memory,
    )

    fun select(
        memory: Memory,
        userId: String,
        feed: List<KavixNotification>,
        now: Long,
    ): Selection {
        /**
         * Newest parsable timestamp, or 0 when the feed is empty or none parse.
         */
        val newestInFeed = feed.mapNotNull { createdAtMillis(it.createdAt) }.maxOrNull() ?: 0L
        /**
         * A watermark stored for another user is discarded.
         */
        val baseWatermark = if (memory.userId == userId) memory.watermark else 0L
        val nextWatermark = maxOf(baseWatermark, newestInFeed)
        /**
         * Ids keep insertion order, so takeLast keeps the newest 200.
         */
        val remembered = (memory.seen + feed.map { it.id }).distinct().takeLast(MAX_SEEN)

        // First check for this user only records the current feed, nothing is shown.
        if (!memory.baselined || memory.userId != userId) {
            // Marks every current item seen so that existing items are never alerted.
            return Selection(
                show = emptyList(),
                overflow = 0,
                memory = Memory(
                    userId = userId,
                    baselined = true,
                    watermark = newestInFeed,
                    seen = feed.map { it.id }.distinct().takeLast(MAX_SEEN),
                ),
            )
        }

        val seen = memory.seen.toHashSet()
        val unread = feed.filter { it.id !in seen }.filter { notification ->
            notification.unread && run {
                val createdAt = createdAtMillis(notification.createdAt)
                // Undated items pass the time checks. Example: a 10:00 watermark admits items from
                // 09:58 that are no older than 12 hours.
                if (createdAt == null) true
                else createdAt >= memory.watermark - SKEW_MS && (now - createdAt) <= MAX_AGE_MS
            }
        }
        /**
         * Undated items sort as now, among the newest.
         */
        val oldestFirst = unread.sortedBy { createdAtMillis(it.createdAt) ?: now }
        /**
         * Keeps the newest three: with 5 candidates, 3 are shown and overflow is 2.
         */
        val shown = oldestFirst.takeLast(MAX_PER_CHECK)
        return Selection(
            show = shown,
            overflow = oldestFirst.size - shown.size,
            memory = Memory(userId, true, nextWatermark, remembered),
        )
    }

    fun createdAtMillis(value: String): Long? =
        runCatching { Instant.parse(value).toEpochMilli() }
            .getOrElse {
                // Tries the UTC 'Z' form first, then offset forms like +02:00; returns null if
                // both fail.
                runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
                    .getOrNull()
            }

    fun isTradeEvent(item: KavixNotification): Boolean =
        item.category.equals("TRADING", ignoreCase = true)

    fun title(item: KavixNotification): String =
        item.title.trim().ifBlank {
            // Fallback title depends on category; titles are cut to 80 characters and bodies to
            // 400.
            if (isTradeEvent(item)) "KAVIX AI trade update" else "KAVIX AI account alert"
        }.take(80)

    fun body(item: KavixNotification): String =
        item.body.trim().take(400)

    fun overflowText(count: Int): String =
        if (count == 1) {
            "1 more update on your account. Open KAVIX AI to see it."
        } else {
            "$count more updates on your account. Open KAVIX AI to see them."
        }
}
