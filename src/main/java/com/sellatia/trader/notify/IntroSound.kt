/*
 * Builds the intro's notification-sound player at most once per process. The atomic claim is taken
 * first, so later calls get null even if this one is then refused. Ringer mode and the Do Not
 * Disturb filter decide whether sound is allowed. The caller receives an unstarted player that
 * releases itself when playback completes or fails.
 */
package com.sellatia.trader.notify

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.sellatia.trader.R
import java.util.concurrent.atomic.AtomicBoolean

object IntroSound {

    private val claimed = AtomicBoolean(false)

    /**
     * Needs normal ringer mode, and the filter must be at most INTERRUPTION_FILTER_ALL (ALL or
     * UNKNOWN), so any Do Not Disturb level blocks sound.
     */
    fun allowed(ringerMode: Int, interruptionFilter: Int): Boolean =
        ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            interruptionFilter <= NotificationManager.INTERRUPTION_FILTER_ALL

    /**
     * Only the first caller gets true, until resetForTest clears the flag.
     */
    fun claim(): Boolean = claimed.compareAndSet(false, true)

    @androidx.annotation.VisibleForTesting
    internal fun resetForTest() = claimed.set(false)

    fun prepare(context: Context): MediaPlayer? {
        if (!claim()) return null
        val audio = context.getSystemService(AudioManager::class.java) ?: return null
        // A missing NotificationManager counts as no filter active.
        val interruptionFilter = context.getSystemService(NotificationManager::class.java)
            ?.currentInterruptionFilter ?: NotificationManager.INTERRUPTION_FILTER_ALL
        if (!allowed(audio.ringerMode, interruptionFilter)) return null
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // A thrown exception and a null from create both end in null.
        val player = runCatching {
            MediaPlayer.create(context, R.raw.kavix_signature, attrs, audio.generateAudioSessionId())
        }.getOrNull() ?: return null
        player.setOnCompletionListener { it.release() }
        player.setOnErrorListener { mp, _, _ -> mp.release(); true }
        // The caller must start it, because the completion listener only fires after playback.
        return player
    }
}
