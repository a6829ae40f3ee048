/*
 * Plays the notification sound right away on every call, with no once-per-process claim. It uses
 * IntroSound's ringer and filter check, and the player releases itself after playback or an error.
 */
package com.sellatia.trader.notify

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.sellatia.trader.R

object MomentSound {

    fun play(context: Context) {
        // Without an AudioManager the call silently does nothing.
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        val interruptionFilter = context.getSystemService(NotificationManager::class.java)
            ?.currentInterruptionFilter ?: NotificationManager.INTERRUPTION_FILTER_ALL
        if (!IntroSound.allowed(audio.ringerMode, interruptionFilter)) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val player = runCatching {
            MediaPlayer.create(context, R.raw.kavix_signature, attrs, audio.generateAudioSessionId())
        }.getOrNull() ?: return
        player.setOnCompletionListener { it.release() }
        player.setOnErrorListener { mp, _, _ -> mp.release(); true }
        // If start throws, no completion event will follow, so the player is released here
        // instead.
        if (runCatching { player.start() }.isFailure) player.release()
    }
}
