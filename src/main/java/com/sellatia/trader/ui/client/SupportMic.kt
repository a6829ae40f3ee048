/*
 * Captures one spoken phrase through the platform speech recognizer and streams its text to the
 * caller as it is recognised. Each start call first tears down any earlier session, then builds a
 * fresh recognizer, stores it in the shared field and attaches a listener that forwards the top
 * candidate from partial and final results. The final result, an error or a failed launch all go
 * through end, which destroys the recognizer and fires onEnd. stop also destroys it, but never
 * fires onEnd.
 */
package com.sellatia.trader.ui.client

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Live speech-to-text for the support mic, on the device's own recogniser — it
 * works as you speak. If the platform has no recogniser, [start] just calls its
 * end callback.
 *
 * One-shot: a single utterance, then it stops. Press again for another.
 */
class SupportMic(private val context: Context) {

    /**
     * The only live recognizer. It is null while idle, set by start and cleared by both end and
     * stop.
     */
    private var recognizer: SpeechRecognizer? = null

    /** Whether this device can recognise speech at all. */
    val available: Boolean
        get() = runCatching { SpeechRecognizer.isRecognitionAvailable(context) }.getOrDefault(false)

    /**
     * Listens once in [localeTag]. [onText] fires with the full phrase so far —
     * several times while still listening (partial results), then once with the
     * final phrase. [onEnd] fires when listening ends on its own or fails to start.
     */
    fun start(localeTag: String, onText: (String) -> Unit, onEnd: () -> Unit) {
        // Ends any running session first so two recognizers never listen at once; the old
        // session's onEnd is not called.
        stop()
        val next = runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
        // A recognizer that cannot be created counts as an immediate end, so the caller still gets
        // onEnd.
        if (next == null) { onEnd(); return }
        recognizer = next
        next.setRecognitionListener(object : RecognitionListener {
            // Takes only the first candidate, trimmed, and gives null when the bundle or its list
            // is missing.
            private fun text(bundle: Bundle?): String? =
                bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.trim()

            override fun onPartialResults(partialResults: Bundle?) {
                // Blank partial results are dropped, so text the caller already shows is not wiped
                // by an empty update.
                text(partialResults)?.takeIf { it.isNotEmpty() }?.let(onText)
            }
            override fun onResults(results: Bundle?) {
                text(results)?.takeIf { it.isNotEmpty() }?.let(onText)
                // After the final text the session is destroyed, which makes each start a
                // one-shot.
                end(onEnd)
            }
            // Every error code ends the session the same way, whatever the number.
            override fun onError(error: Int) = end(onEnd)

            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // A launch that throws ends the session at once.
        runCatching { next.startListening(intent) }.onFailure { end(onEnd) }
    }

    private fun end(onEnd: () -> Unit) {
        recognizer?.let { runCatching { it.destroy() } }
        recognizer = null
        onEnd()
    }

    fun stop() {
        recognizer?.let { r -> runCatching { r.stopListening() }; runCatching { r.destroy() } }
        recognizer = null
    }
}
