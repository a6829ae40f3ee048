package com.sellatia.trader.ui.client

import androidx.compose.runtime.MutableState

import com.sellatia.trader.data.VoiceDeskSession

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * The session call suspends until its reply text is back, so speakThenListen always starts after
 * the confirmation finishes.
 */
suspend fun confirmAndSpeak(session: VoiceDeskSession, listen: Ref.ObjectRef<() -> Unit>, locale: String, ended: MutableState<Boolean>, phase: MutableState<Phase>, scope: CoroutineScope, voice: SupportVoice) {
    val verify: String = session.tapConfirm()
    speakThenListen(listen, locale, ended, phase, scope, session, voice, verify)
}

/**
 * Passes said to session.ask unchanged, so an empty or blank string is forwarded as is.
 */
suspend fun askAndSpeak(session: VoiceDeskSession, said: String, listen: Ref.ObjectRef<() -> Unit>, locale: String, ended: MutableState<Boolean>, phase: MutableState<Phase>, scope: CoroutineScope, voice: SupportVoice) {
    val verify: String = session.ask(said)
    speakThenListen(listen, locale, ended, phase, scope, session, voice, verify)
}

suspend fun lockSession(session: VoiceDeskSession) {

    session.lock()
}

suspend fun sendCode(session: VoiceDeskSession) {

    session.sendCode()
}

/**
 * The code is sent exactly as given, and the text verifyCode returns is what speakThenListen
 * receives.
 */
suspend fun verifyAndSpeak(session: VoiceDeskSession, code: String, listen: Ref.ObjectRef<() -> Unit>, locale: String, ended: MutableState<Boolean>, phase: MutableState<Phase>, scope: CoroutineScope, voice: SupportVoice) {
    val verify: String = session.verifyCode(code)
    speakThenListen(listen, locale, ended, phase, scope, session, voice, verify)
}

suspend fun askQuestionAndSpeak(session: VoiceDeskSession, question: String, listen: Ref.ObjectRef<() -> Unit>, locale: String, ended: MutableState<Boolean>, phase: MutableState<Phase>, scope: CoroutineScope, voice: SupportVoice) {
    val verify: String = session.ask(question)
    speakThenListen(listen, locale, ended, phase, scope, session, voice, verify)
}
