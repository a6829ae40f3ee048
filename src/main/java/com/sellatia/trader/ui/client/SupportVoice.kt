/*
 * Speaks a reply either from audio bytes through MediaPlayer or from text through a lazily created
 * TextToSpeech engine. Both paths share one end callback slot, and both begin with stop, which
 * clears that slot so replaced playback never reports an end. A speak call made before the engine
 * is initialised is parked in pending and runs once init reports success. Engine callbacks are
 * posted to the main looper before they touch this state. release also shuts the engine down, so
 * the next speak builds a new one.
 */
package com.sellatia.trader.ui.client

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.Locale

/**
 * Speaks a support reply aloud — from ready-made audio bytes, or on the
 * device's own text-to-speech voice.
 */
class SupportVoice(private val context: Context) {

    /**
     * TTS init and progress callbacks hop onto this handler before calling done.
     */
    private val main = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    /**
     * Both finish and done invoke this and then clear it, so each onEnd fires at most once.
     */
    private var ending: (() -> Unit)? = null

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Holds only the latest request waiting on engine init; a newer speak or stop replaces or
     * drops it.
     */
    private var pending: (() -> Unit)? = null

    /**
     * Plays [bytes] as audio. True when it started.
     *
     * [onEnd] fires once when the audio finishes or fails while playing.
     */
    fun playAudio(bytes: ByteArray, onEnd: () -> Unit): Boolean {
        stop()
        var next: MediaPlayer? = null
        return try {
            // Uses one fixed cache file, so each call overwrites the previous audio.
            val file = File(context.cacheDir, "kavix-support-voice.mp3")
            file.writeBytes(bytes)
            next = MediaPlayer()
            next.setDataSource(file.absolutePath)
            next.setOnCompletionListener { finish(it) }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            next.setOnErrorListener { m, _, _ -> finish(m); true }
            next.prepare()
            // onEnd is stored only after prepare succeeds; when this returns false, onEnd is never
            // called.
            ending = onEnd
            player = next
            next.start()
            true
        } catch (e: Throwable) {
            if (player !== next) runCatching { next?.release() }
            false
        }
    }

    private fun finish(mp: MediaPlayer) {
        // The identity check ignores callbacks from a player that stop has already released and
        // replaced.
        if (player === mp) {
            player = null
            runCatching { mp.release() }
            ending?.invoke()
            ending = null
        }
    }

    /** Speaks [text] in [localeTag] with the device voice. */
    fun speak(text: String, localeTag: String, onEnd: () -> Unit) {
        stop()
        ending = onEnd
        val run: () -> Unit = {
            val engine = tts
            if (engine == null) {
                done()
            } else {
                val locale = Locale.forLanguageTag(localeTag)
                // Results below LANG_AVAILABLE, such as missing data or an unsupported language,
                // and any thrown error fall back to the fixed tag on the next line.
                val ok = runCatching { engine.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE }
                    .getOrDefault(false)
                engine.language = if (ok) locale else Locale.forLanguageTag("en-IN")
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) = Unit
                    // Progress callbacks arrive on an engine thread, so done is posted to the main
                    // thread.
                    override fun onDone(id: String?) { main.post { done() } }
                    @Deprecated("Deprecated in Java") override fun onError(id: String?) { main.post { done() } }
                })
                // Strip markdown the voice would read literally.
                val plain = text.replace("**", "").replace("`", "")
                // QUEUE_FLUSH drops any speech still queued; a rejected request ends at once.
                if (engine.speak(plain, TextToSpeech.QUEUE_FLUSH, null, "kavix-support") != TextToSpeech.SUCCESS) {
                    done()
                }
            }
        }
        // The first call creates the engine and parks the request. A later call runs at once if
        // init succeeded, or otherwise waits in pending while init runs. If init fails, the engine
        // is dropped, the parked request is not run and onEnd fires instead.
        if (tts == null) {
            pending = run
            tts = TextToSpeech(context) { status ->
                ttsReady = status == TextToSpeech.SUCCESS
                main.post {
                    val later = pending
                    pending = null
                    if (ttsReady) later?.invoke() else {
                        runCatching { tts?.shutdown() }
                        tts = null
                        done()
                    }
                }
            }
        } else if (ttsReady) run() else pending = run
    }

    /** Fires the [onEnd] stored for whatever was speaking. Idempotent. */
    private fun done() {
        // Invoking and then clearing the slot makes repeated calls harmless.
        ending?.invoke()
        ending = null
    }

    /** Stop whatever is playing. Keeps the speech engine. */
    fun stop() {
        player?.let { p ->
            runCatching { p.stop() }
            runCatching { p.release() }
        }
        player = null
        // Halts speech but keeps the engine, and because ending is cleared, no onEnd fires for
        // stopped output.
        runCatching { tts?.stop() }
        pending = null
        ending = null
    }

    /** Release everything. */
    fun release() {
        stop()
        // Shutting down the engine frees it; the next speak creates a new one.
        runCatching { tts?.shutdown() }
        tts = null
    }
}
