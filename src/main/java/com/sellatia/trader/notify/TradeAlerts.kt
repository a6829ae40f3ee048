package com.sellatia.trader.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.sellatia.trader.MainActivity
import com.sellatia.trader.R
import com.sellatia.trader.data.KavixNotification
import com.sellatia.trader.data.NotificationFeed
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local-notification delivery for new trade events.
 *
 * New events are found by checking the notification feed — from the open app
 * and from [TradeAlertWorker] in the background. All the what-is-new logic lives
 * in [TradeAlertDedupe]; this object just persists the dedupe memory, chooses
 * the channel and sound, and posts.
 */
object TradeAlerts {
    const val EXTRA_OPEN = "com.kavixai.open"
    const val OPEN_ALERTS = "alerts"

    /** Trade opens/closes/stops — the audible channel. */
    const val CHANNEL_TRADES = "kavix_trades"
    /** Account, plan and connection messages — informational. */
    const val CHANNEL_ALERTS = "kavix_alerts"

    /** True while the app is in front; notifications are then posted silently
     *  and the in-app chime plays instead. */
    @Volatile
    var appVisible: Boolean = false

    /** Epoch-millis of the last in-app check. The worker skips its run while
     *  this is recent, so the two paths don't double up. */
    @Volatile
    private var lastInAppCheck: Long = 0L
    private const val IN_APP_FRESH_MS = 2 * 60_000L

    /** Chimes closer together than this are dropped. */
    private const val CHIME_GAP_MS = 4_000L
    @Volatile
    private var lastChime: Long = 0L

    private const val WORK_NAME = "kavix-trade-alerts"
    private const val PREFS = "kavix_trade_alerts"
    private const val KEY_USER = "user"
    private const val KEY_BASELINED = "baselined"
    private const val KEY_WATERMARK = "watermark"
    private const val KEY_SEEN = "seen"
    private const val KEY_PERMISSION_ASKED = "permission_asked"
    private const val OVERFLOW_ID = 0x4B0001

    /**
     * The mutex only serialises callers inside this process. The activity and the worker both post
     * through here.
     */
    private val lock = Mutex()
    private const val BRAND_GREEN = 0xFF25C65E.toInt()

    /** Registers both channels. Idempotent; safe to call on every launch. */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val trades = NotificationChannel(
            CHANNEL_TRADES,
            "KAVIX trades",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "When KAVIX AI opens or closes a trade, or moves a stop, on your account."
            // Android fixes a channel's sound, importance, vibration and lights when the channel
            // is first created. Later edits here do not reach installs where the channel already
            // exists.
            setSound(
                signatureUri(context),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            enableLights(true)
            lightColor = BRAND_GREEN
        }
        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            "Account alerts",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Important messages about your KAVIX account, plan and connection."
        }
        manager.createNotificationChannels(listOf(trades, alerts))
    }

    private fun signatureUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/${R.raw.kavix_signature}")

    /** Whether a new event can actually reach the user right now (runtime
     *  permission + the app's notification toggle). */
    fun canPost(context: Context): Boolean {
        // Below API 33 there is no runtime permission, so only the app's notification toggle
        // decides.
        val runtimeGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        return runtimeGranted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** The runtime prompt is offered only once. */
    fun shouldAskPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED &&
            !prefs(context).getBoolean(KEY_PERMISSION_ASKED, false)

    fun markPermissionAsked(context: Context) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
    }

    /** Enqueues the 15-minute background checker; `KEEP` leaves an already
     *  scheduled one in place. */
    fun schedule(context: Context) {
        // 15 minutes is the shortest period WorkManager allows for periodic work. Runs wait until
        // a network connection is available.
        val request = PeriodicWorkRequestBuilder<TradeAlertWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Drops the background checker, the dedupe memory and anything still on
     *  screen. */
    fun reset(context: Context) {
        // Failures are swallowed so the prefs and on-screen notifications are still cleared.
        runCatching { WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME) }
        // The runtime-prompt flag is about the *device*, not the session —
        // keep it so a later sign-in does not ask again.
        val askedBefore = prefs(context).getBoolean(KEY_PERMISSION_ASKED, false)
        // Editor.clear() is applied before the other edits in the same editor, whatever the call
        // order, so the permission flag survives the wipe.
        prefs(context).edit().clear().putBoolean(KEY_PERMISSION_ASKED, askedBefore).apply()
        runCatching { NotificationManagerCompat.from(context).cancelAll() }
    }

    fun noteInAppCheck() {
        lastInAppCheck = System.currentTimeMillis()
    }

    /**
     * lastInAppCheck starts at 0, so this stays false until the first in-app check. Example: a
     * check at t and the worker at t+90_000 gives 90_000 < 120_000, so the worker skips.
     */
    fun inAppCheckRecent(now: Long = System.currentTimeMillis()): Boolean =
        now - lastInAppCheck < IN_APP_FRESH_MS

    /**
     * Delivers whatever [feed] holds that hasn't been announced yet. Delivery is
     * serialised so the activity and the worker can never post the same event
     * twice.
     */
    suspend fun deliver(context: Context, userId: String, feed: NotificationFeed) = lock.withLock {
        val app = context.applicationContext
        val selection = TradeAlertDedupe.select(load(app), userId, feed.notifications, System.currentTimeMillis())
        // The memory is saved before the permission check. Events found while posting is blocked
        // therefore count as announced and are not shown once posting is allowed again.
        save(app, selection.memory)
        // When nothing is new, channel setup and posting are skipped.
        if (selection.show.isEmpty() && selection.overflow == 0) return@withLock
        if (!canPost(app)) return@withLock
        ensureChannels(app)
        // The flag is read once so every post in this batch follows the same silent rule, even if
        // visibility changes midway.
        val visible = appVisible
        val overflow = selection.overflow
        // Only trade events earn the in-app chime. Account messages stay quiet.
        val chimeWorthy = selection.show.any(TradeAlertDedupe::isTradeEvent)
        // With the app in front the in-app chime carries the sound, so
        // everything is posted silent; otherwise only the newest may sound.
        val newest = selection.show.lastOrNull()
        selection.show.forEach { notification ->
            post(app, notification, silent = visible || notification != newest)
        }
        if (overflow > 0) postOverflow(app, overflow)
        if (visible && chimeWorthy) playChime(app)
    }

    private fun post(context: Context, notification: KavixNotification, silent: Boolean) {
        val trade = TradeAlertDedupe.isTradeEvent(notification)
        val body = TradeAlertDedupe.body(notification)
        val built = NotificationCompat.Builder(
            context,
            if (trade) CHANNEL_TRADES else CHANNEL_ALERTS,
        )
            .setSmallIcon(R.drawable.ic_stat_kavix)
            .setColor(BRAND_GREEN)
            .setContentTitle(TradeAlertDedupe.title(notification))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(if (trade) NotificationCompat.CATEGORY_STATUS else NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(if (trade) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setSound(if (trade) signatureUri(context) else null)
            .setAutoCancel(true)
            .setContentIntent(openAlerts(context))
            .setSilent(silent)
        // If createdAt doesn't parse, the notification keeps the builder's default timestamp.
        val created = TradeAlertDedupe.createdAtMillis(notification.createdAt)
        if (created != null) built.setWhen(created).setShowWhen(true)
        // The ID comes from the event ID, so posting the same event again replaces its
        // notification instead of stacking a second one.
        notify(context, "kavix:${notification.id}".hashCode(), built)
    }

    private fun postOverflow(context: Context, count: Int) {
        val built = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat_kavix)
            .setColor(BRAND_GREEN)
            .setContentTitle("KAVIX AI")
            .setContentText(TradeAlertDedupe.overflowText(count))
            .setAutoCancel(true)
            .setContentIntent(openAlerts(context))
            .setSilent(true)
        // The fixed ID means a later overflow summary replaces the earlier one.
        notify(context, OVERFLOW_ID, built)
    }

    private fun notify(context: Context, id: Int, builder: NotificationCompat.Builder) {
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build())
        } catch (_: SecurityException) {
            // Permission revoked between canPost() and now; skip quietly.
        }
    }

    private fun openAlerts(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_OPEN, OPEN_ALERTS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Plays the signature sound in the app, at most once per [CHIME_GAP_MS].
     */
    fun playChime(context: Context) {
        val now = System.currentTimeMillis()
        if (now - lastChime < CHIME_GAP_MS) return
        // Stay quiet unless the ringer is on normal.
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager != null &&
            manager.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
        ) return // DND / alarms-only / priority-only: this must never be audible
        // A user can silence the trade channel without touching app prefs.
        val channel = manager?.getNotificationChannel(CHANNEL_TRADES)
        if (channel != null &&
            (channel.importance < NotificationManager.IMPORTANCE_DEFAULT || channel.sound == null)
        ) {
            return
        }
        // The gap starts only after every silence check has passed, so a suppressed chime does not
        // block the next one. A failed player creation still counts as a chime.
        lastChime = now
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val player = runCatching {
            MediaPlayer.create(
                context,
                R.raw.kavix_signature,
                attributes,
                audio.generateAudioSessionId(),
            )
        }.getOrNull() ?: return
        player.setOnCompletionListener { it.release() }
        // Returning true marks the error as handled, so the completion listener is not also called
        // and the player is released once.
        player.setOnErrorListener { played, _, _ -> played.release(); true }
        player.start()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun load(context: Context): TradeAlertDedupe.Memory {
        val p = prefs(context)
        return TradeAlertDedupe.Memory(
            userId = p.getString(KEY_USER, null),
            baselined = p.getBoolean(KEY_BASELINED, false),
            watermark = p.getLong(KEY_WATERMARK, 0L),
            seen = p.getString(KEY_SEEN, null)?.split(',')?.filter { it.isNotBlank() } ?: emptyList(),
        )
    }

    private fun save(context: Context, memory: TradeAlertDedupe.Memory) {
        prefs(context).edit()
            .putString(KEY_USER, memory.userId)
            .putBoolean(KEY_BASELINED, memory.baselined)
            .putLong(KEY_WATERMARK, memory.watermark)
            .putString(KEY_SEEN, memory.seen.joinToString(","))
            .commit()
    }
}
