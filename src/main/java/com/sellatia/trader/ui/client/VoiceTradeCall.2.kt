package com.sellatia.trader.ui.client

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.sellatia.trader.data.VoiceDeskSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Whether the app holds the microphone permission. */
private fun hasMic(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

private fun say(
    scope: CoroutineScope,
    session: VoiceDeskSession,
    voice: SupportVoice,
    ended: MutableState<Boolean>,
    text: String,
    localeTag: String,
    onEnd: () -> Unit,
) {
    scope.launch {
        // Engine voice first; device TTS is the fallback when no audio
        // came back or it could not be played.
        val audio = session.speech(text)
        // The call may have ended while the engine audio was being fetched; without this check a
        // reply would start playing after hang-up.
        if (ended.value) return@launch
        // A missing clip or one that playAudio reports it could not play falls back to device TTS,
        // so either path ends in the same onEnd.
        if (audio == null || !voice.playAudio(audio, onEnd)) {
            voice.speak(text, localeTag, onEnd)
        }
    }
}

/** Speak [text], then open the mic — unless the call ended meanwhile. */
internal fun speakThenListen(
    listen: () -> Unit,
    locale: String,
    ended: MutableState<Boolean>,
    phase: MutableState<Phase>,
    scope: CoroutineScope,
    session: VoiceDeskSession,
    voice: SupportVoice,
    text: String,
) {
    if (ended.value) return
    // A blank reply skips speaking and goes straight back to listening, leaving the phase to
    // startListening.
    if (text.isBlank()) {
        listen()
        return
    }
    phase.value = Phase.SPEAKING
    // Speech can finish after the call has ended, so the callback checks again before reopening
    // the mic.
    say(scope, session, voice, ended, text, locale) { if (!ended.value) listen() }
}

/**
 * Start listening for one operator utterance — UNLESS the call has ended,
 * the operator muted, the phone has no mic permission or no recogniser is
 * available. When the utterance ends, a non-empty one is sent to the desk.
 */
private fun startListening(
    mic: SupportMic,
    locale: String,
    ended: MutableState<Boolean>,
    muted: MutableState<Boolean>,
    context: Context,
    phase: MutableState<Phase>,
    partial: MutableState<String>,
    scope: CoroutineScope,
    session: VoiceDeskSession,
    listen: () -> Unit,
    voice: SupportVoice,
) {
    // Once the call has ended, the phase is left as it is.
    if (!ended.value && !muted.value && hasMic(context) && mic.available) {
        phase.value = Phase.LISTENING
        partial.value = ""
        // The last partial result is kept here; onComplete sends this text, trimmed.
        var heard = ""
        mic.start(
            locale = locale,
            onPartial = { heard = it; partial.value = it },
            onComplete = {
                val said = heard.trim()
                partial.value = ""
                if (ended.value) return@start
                if (said.isEmpty()) {
                    // An empty utterance leaves the call idle; the mic does not reopen until the
                    // operator taps it.
                    phase.value = Phase.IDLE
                } else {
                    // THINKING is set before the request starts, so mic taps are ignored until the
                    // reply comes back.
                    phase.value = Phase.THINKING
                    scope.launch {
                        askSession(session, said, listen, locale, ended, phase, scope, voice)
                    }
                }
            },
        )
    } else if (!ended.value) {
        // The mic could not open (muted / no permission / no recogniser).
        phase.value = Phase.IDLE
    }
}

/** End the call: stop the mic, silence any speech, and leave. */
private fun end(
    mic: SupportMic,
    voice: SupportVoice,
    onBack: () -> Unit,
    ended: MutableState<Boolean>,
) {
    // The flag is set before stopping anything, so any onComplete or onEnd callback that fires
    // afterwards sees the ended call and does not reopen the mic.
    ended.value = true
    mic.stop()
    voice.stop()
    onBack()
}

/**
 * Mic button: interrupts speech and listens, stops listening, or starts
 * listening (asking for the mic permission first when it is missing).
 * Does nothing while the desk is thinking.
 */
private fun onMicTap(
    voice: SupportVoice,
    listen: () -> Unit,
    mic: SupportMic,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    phase: MutableState<Phase>,
    context: Context,
) {
    when (phase.value) {
        Phase.SPEAKING -> {
            voice.stop()
            listen()
        }
        Phase.LISTENING -> mic.stop()
        // When the permission is missing, this only asks for it; listening does not start here.
        Phase.IDLE, Phase.STARTING ->
            if (hasMic(context)) listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
        Phase.THINKING -> Unit
    }
}

/** One operator message → the desk; its reply is spoken, then the mic reopens. */
private suspend fun askSession(
    session: VoiceDeskSession,
    operatorText: String,
    listen: () -> Unit,
    locale: String,
    ended: androidx.compose.runtime.MutableState<Boolean>,
    phase: androidx.compose.runtime.MutableState<Phase>,
    scope: kotlinx.coroutines.CoroutineScope,
    voice: SupportVoice,
) {
    val reply = session.ask(operatorText)
    speakThenListen(listen, locale, ended, phase, scope, session, voice, reply)
}

/** Runs session step 3 on the call's scope. */
private fun sessionStep3Launch(scope: CoroutineScope, session: VoiceDeskSession) {
    scope.launch { sessionStep3(session) }
}

/** Runs session step 4 on the call's scope. */
private fun sessionStep4Launch(scope: CoroutineScope, session: VoiceDeskSession) {
    scope.launch { sessionStep4(session) }
}

/** Sends an entered session code to the desk. */
private fun sessionCodeLaunch(
    scope: CoroutineScope,
    session: VoiceDeskSession,
    listen: () -> Unit,
    locale: String,
    ended: androidx.compose.runtime.MutableState<Boolean>,
    phase: androidx.compose.runtime.MutableState<Phase>,
    voice: SupportVoice,
    code: String,
) {
    scope.launch { sessionCode(session, code, listen, locale, ended, phase, scope, voice) }
}

/** Stops the mic and any speech, then runs session step 7. */
private fun sessionStep7Launch(
    mic: SupportMic,
    voice: SupportVoice,
    scope: CoroutineScope,
    phase: androidx.compose.runtime.MutableState<Phase>,
    session: VoiceDeskSession,
    listen: () -> Unit,
    locale: String,
    ended: androidx.compose.runtime.MutableState<Boolean>,
) {
    mic.stop()
    voice.stop()
    // THINKING makes mic taps do nothing until the desk answers.
    phase.value = Phase.THINKING
    scope.launch { sessionStep7(session, listen, locale, ended, phase, scope, voice) }
}

/** One typed question: stop the mic and any speech, then ask the desk. */
private fun askLaunch(
    mic: SupportMic, voice: SupportVoice, scope: CoroutineScope,
    phase: MutableState<Phase>, session: VoiceDeskSession, listen: () -> Unit,
    locale: String, ended: MutableState<Boolean>, q: String,
) {
    // Mic and speech are stopped first so neither overlaps the typed question or its reply.
    mic.stop(); voice.stop(); phase.value = Phase.THINKING
    scope.launch {
        askSession(session, q, listen = listen, locale = locale, ended = ended, phase = phase, scope = scope, voice = voice)
    }
}

/** Muting stops the mic and goes idle; unmuting starts listening again. */
private fun toggleMute(
    mic: SupportMic,
    listen: () -> Unit,
    muted: MutableState<Boolean>,
    phase: MutableState<Phase>,
) {
    muted.value = !muted.value
    if (muted.value) {
        mic.stop()
        phase.value = Phase.IDLE
    } else {
        // Listening can still fall back to IDLE if there is no permission or no recogniser.
        listen()
    }
}
