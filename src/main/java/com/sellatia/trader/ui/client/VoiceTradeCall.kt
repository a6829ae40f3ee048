/*
 * Runs a full-screen voice call in which the operator speaks to a trading desk. Recognised speech
 * from SupportMic goes to VoiceDeskSession, and the desk's reply is spoken through SupportVoice;
 * the mic then reopens, so the call runs as a loop of listen, think, speak. Phase, ended, muted
 * and partial live in remembered MutableState holders, which the top-level helpers take as
 * arguments and change directly. The ended flag is checked again after each asynchronous step, so
 * nothing speaks or listens once the call has closed. The desk's state flow drives the transcript,
 * the pending-draft card with its confirm and cancel buttons, and, on real accounts, the
 * unlock-code card and its countdown.
 */
package com.sellatia.trader.ui.client

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.sellatia.trader.data.VoiceDeskSession
import com.sellatia.trader.ui.kavix.KavixMark
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import com.sellatia.trader.data.RiskDecision
import com.sellatia.trader.data.VoiceDesk
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType

/**
 * Background colour of the call screen, painted behind the whole column.
 */
private val CallBg = Color(0xFF07090C)

/** Full-screen voice agent — Talk with KAVIX AI. */
@Composable
fun VoiceTradeCallScreen(newSession: () -> VoiceDeskSession, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // newSession runs only on the first composition, and the same session then lasts for the whole
    // life of the screen.
    val session = remember { newSession() }
    val desk by session.state.collectAsState()
    // The voice and mic objects are remembered, so end() and onDispose stop the same instances
    // that were started.
    val voice = remember { SupportVoice(context) }
    val mic = remember { SupportMic(context) }
    // The state holder is kept alongside the delegate because startListening and the helpers it
    // reaches write phase.value outside composition.
    val phaseState = remember { mutableStateOf(Phase.STARTING) }
    var phase by phaseState
    val partialState = remember { mutableStateOf("") }
    var partial by partialState
    val endedState = remember { mutableStateOf(false) }
    var ended by endedState
    val mutedState = remember { mutableStateOf(false) }
    var muted by mutedState
    val list = rememberLazyListState()

    // Hinglish copy is used for hi, hinglish, mr and gu. Only hi and hinglish get the hi-IN locale
    // for recognition and speech. For example, lang "mr" shows Hinglish text but listens and
    // speaks with en-IN.
    val hinglish = desk.lang in setOf("hi", "hinglish", "mr", "gu")
    val locale = if (desk.lang == "hi" || desk.lang == "hinglish") "hi-IN" else "en-IN"

    // Re-read on every call rather than cached, because the user can grant the permission in the
    // middle of the call.
    fun hasMic(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // Stops audio in both directions and leaves the screen.
    fun end() {
        // ended is set before anything is stopped, so stop-triggered callbacks that are still
        // pending see the call as over and drop their work.
        ended = true
        mic.stop()
        voice.stop()
        onBack()
    }

    // Speaks a reply; `then` runs once speech finishes, unless the call has ended.
    fun say(text: String, lang: String, then: () -> Unit) {
        // This is checked both here and inside the callback, because speech finishes later and the
        // call may end in between.
        if (ended) return
        voice.speak(text, lang) {
            scope.launch { if (!ended) then() }
        }
    }

    // A lateinit var lets the lambda pass itself to startListening. That way, after a reply has
    // been spoken, the loop can reopen the mic through the same function.
    lateinit var listen: () -> Unit
    listen = { startListening(mic, locale, endedState, mutedState, context, phaseState, partialState, scope, session, listen, voice) }

    // listen() runs whatever the permission result is. startListening checks the permission again
    // and falls back to IDLE when it was denied.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        listen()
    }

    // The greeting is always spoken with en-IN, whatever language the desk is set to.
    val greeting = "Hi, this is KAVIX AI. Tell me what to do — for example, buy gold now, or how is the market."
    // nowMs is updated once a second so that the unlock countdown text recomposes and counts down.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            nowMs = System.currentTimeMillis()
        }
    }
    // Runs once on entry, so the unlock banner starts from the desk's current window state.
    LaunchedEffect(Unit) { session.refreshUnlock() }
    // Opening sequence: mark SPEAKING, say the greeting, then open the mic or ask for the
    // permission. The request's result callback then calls listen.
    LaunchedEffect(Unit) {
        phase = Phase.SPEAKING
        say(greeting, "en-IN") {
            if (!ended) {
                if (hasMic()) listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    // Keyed on the line count, so it scrolls only when a transcript line is added. The empty check
    // avoids scrolling to index -1.
    LaunchedEffect(desk.lines.size) {
        if (desk.lines.isNotEmpty()) list.animateScrollToItem(desk.lines.size - 1)
    }
    // Back goes through end(), so audio stops in both directions before onBack runs.
    BackHandler(enabled = true) { end() }
    // This covers the screen leaving composition without end(). Setting ended here makes late
    // speech or mic callbacks do nothing.
    DisposableEffect(Unit) {
        onDispose {
            ended = true
            mic.stop()
            voice.stop()
        }
    }

    // The orb pulses between 1.0 and 1.08 scale, taking 700 ms each way. In the other phases the
    // target equals the initial value, so the orb stays still.
    val pulse = rememberInfiniteTransition(label = "orb")
    val orbScale by pulse.animateFloat(
        initialValue = 1f,
        targetValue = if (phase == Phase.LISTENING || phase == Phase.SPEAKING) 1.08f else 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "orbScale",
    )

    Column(Modifier.fillMaxSize().background(CallBg).statusBarsPadding().navigationBarsPadding().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            KavixMark(size = 34.dp, green = CallGreen, counter = Color.White)
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text("Talk with KAVIX AI", color = CallInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Voice call · trade by voice", color = CallMuted, fontSize = 12.5.sp)
            }
            // The badge shows amber for a real-money account and green for demo.
            Text(
                if (desk.real) "REAL MONEY" else "DEMO",
                Modifier.border(1.dp, if (desk.real) CallAmber else CallGreen, RoundedCornerShape(99.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (desk.real) CallAmber else CallGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
            // The close button uses the same end() path as Back and End call.
            Box(
                Modifier.padding(start = 10.dp).size(36.dp).background(Color(0x22FFFFFF), CircleShape).clickable { end() },
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = CallInk, fontSize = 16.sp) }
        }
        // Animated orb
        Box(Modifier.fillMaxWidth().padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier.size(132.dp).scale(orbScale)
                    .background(Brush.radialGradient(listOf(Color(0xFF22E07A), Color(0xFF0B7A3B))), CircleShape)
                    .border(2.dp, Color(0x5500C853), CircleShape)
                    .clickable {
                        // While thinking, a tap does nothing. Otherwise a tap cuts off speech first.
                        // While listening, the tap stops the mic. In any other phase it starts
                        // listening or asks for the permission.
                        if (phase == Phase.THINKING) return@clickable
                        voice.stop()
                        if (phase == Phase.LISTENING) {
                            mic.stop()
                            phase = Phase.IDLE
                        } else if (hasMic()) listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
                    },
                contentAlignment = Alignment.Center,
            ) { KavixMark(size = 64.dp, green = Color(0xFF04120C), counter = Color.White) }
        }
        // The status text follows the phase. IDLE has two wordings, depending on whether the mic
        // was muted.
        Text(
            when (phase) {
                Phase.LISTENING -> "Listening…"; Phase.THINKING -> "Checking the market…"; Phase.SPEAKING -> "Speaking… tap to interrupt"
                Phase.STARTING -> "Connecting…"; Phase.IDLE -> if (muted) "Muted — tap Unmute" else "Tap the orb and talk"
            },
            Modifier.fillMaxWidth(), color = CallInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        // The unlock UI appears only for real accounts whose unlock state says a code is required.
        // Demo accounts never see it.
        desk.unlock?.let { u ->
            if (desk.real && u.required) {
                // The number of whole seconds left in the window. A null untilMs counts as 0,
                // which makes left negative, so the code card is shown. For example, untilMs =
                // nowMs + 125000 gives left 125, displayed as "2:05".
                val left = ((u.untilMs ?: 0L) - nowMs) / 1000
                if (u.unlocked && left > 0) {
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Text("Manual voice trading open · %d:%02d left".format(left / 60, left % 60), color = CallAmber, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        // Lock runs session.lock on the screen's scope. The banner changes only
                        // through the desk state that follows.
                        Text("Lock", Modifier.padding(start = 10.dp).border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(99.dp)).clickable { scope.launch { session.lock() } }.padding(horizontal = 10.dp, vertical = 3.dp), color = CallInk, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    // Sending is launched on the screen's scope. A verified code makes the desk
                    // reply, the reply is spoken, and listening then resumes.
                    CodeCard(desk.codeSentTo, desk.codeError, u.minutes, hinglish, { launchSendCode(scope, session) }) { code ->
                        scope.launch {
                            val reply = session.verifyCode(code)
                            phase = Phase.SPEAKING
                            say(reply, locale) { listen() }
                        }
                    }
                }
            }
        }
        // Shows the words recognised so far. startListening clears partial when the utterance
        // ends.
        if (partial.isNotBlank()) Text("“$partial”", Modifier.fillMaxWidth().padding(top = 4.dp), color = CallMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp), state = list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The transcript list. The operator's lines and the desk's lines are told apart by
            // fromUser.
            items(desk.lines) { line -> CallLine(line.fromUser, line.text) }
        }
        // While a draft is pending, Confirm stops the mic and shows THINKING, then speaks the
        // desk's reply and reopens the mic. Cancel hands the draft back to the desk and leaves the
        // phase unchanged.
        desk.draft?.let { draft ->
            DraftCard(draft, desk.verdict, desk.real, hinglish, desk.warned, {
                mic.stop()
                phase = Phase.THINKING
                scope.launch {
                    val reply = session.confirm()
                    phase = Phase.SPEAKING
                    say(reply, locale) { listen() }
                }
            }, { session.cancel() })
            // The desk notice is shown under the draft only for real-money accounts.
            if (desk.real) desk.notice?.let { Text(it, Modifier.padding(top = 6.dp), color = CallMuted, fontSize = 11.5.sp, lineHeight = 15.sp) }
        }
        // The quick-question chips are hidden while a draft awaits a yes or no.
        if (desk.draft == null) {
            // Both the mic and the speech are stopped first, so a canned question never overlaps
            // the previous reply or an open recogniser.
            val ask: (String) -> Unit = { question ->
                mic.stop()
                voice.stop()
                phase = Phase.THINKING
                scope.launch {
                    val reply = session.ask(question)
                    phase = Phase.SPEAKING
                    say(reply, locale) { listen() }
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Chip("Live update") { ask("Hello KAVIX, tell me the live update") }
                Chip("My risk") { ask("How is my risk on open trades?") }
                Chip("Gold now") { ask("How is gold right now?") }
            }
        }
        // The desk's error line appears under the controls when the desk reports one.
        desk.error?.let { Text(it, Modifier.padding(top = 6.dp), color = CallRed, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Muting stops the mic and goes IDLE. Unmuting calls listen, which opens the mic only
            // if the call is live and the permission is held.
            CallButton(if (muted) "Unmute" else "Mute", Color(0x22FFFFFF), Modifier.weight(1f)) {
                muted = !muted
                if (muted) {
                    mic.stop()
                    phase = Phase.IDLE
                } else listen()
            }
            // End call is twice as wide as Mute (weight 2 against 1).
            CallButton("End call", CallRed, Modifier.weight(2f)) { end() }
        }
        // A fixed disclaimer at the foot of the call screen.
        Text(
            "KAVIX AI can make mistakes. Not investment advice — trading carries risk. Every order is checked by the KAVIX risk engine and needs your yes.",
            Modifier.fillMaxWidth().padding(vertical = 10.dp), color = CallMuted, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 15.sp,
        )
    }
}

/** Whether the app holds the microphone permission. */
private fun hasMic(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/**
 * The speech is launched on the given scope, so callers never suspend. onEnd is passed to
 * whichever player ends up speaking: the desk's audio or the device's text-to-speech.
 */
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
        // This is checked after the suspending fetch, because the call may have ended while the
        // desk was producing the audio.
        if (ended.value) return@launch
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
    // A call that has already ended neither speaks nor listens.
    if (ended.value) return
    // A blank reply skips speaking and the SPEAKING phase, and goes straight back to listening.
    if (text.isBlank()) {
        listen()
        return
    }
    phase.value = Phase.SPEAKING
    // ended is checked again when speech ends, so a call closed during playback does not reopen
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
    // All four conditions must hold before the recogniser is started. When the call has ended, the
    // else branch also leaves the phase untouched.
    if (!ended.value && !muted.value && hasMic(context) && mic.available) {
        phase.value = Phase.LISTENING
        partial.value = ""
        // heard keeps the latest onText value, and that is what gets sent when the utterance ends.
        // partial mirrors it for the on-screen preview.
        var heard = ""
        mic.start(
            localeTag = locale,
            onText = { heard = it; partial.value = it },
            onEnd = {
                val said = heard.trim()
                partial.value = ""
                if (ended.value) return@start
                if (said.isEmpty()) {
                    // An empty utterance does not relisten by itself. The operator taps the orb to
                    // try again.
                    phase.value = Phase.IDLE
                } else {
                    // A non-empty utterance goes to the desk. askSession speaks the reply and
                    // calls listen, which closes the conversation loop.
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
    // ended is set first, so callbacks fired by stopping the mic or the voice return early.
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
    // In SPEAKING, a tap cuts the speech and listens at once. In LISTENING it only stops the mic
    // and leaves the phase as it is.
    when (phase.value) {
        Phase.SPEAKING -> {
            voice.stop()
            listen()
        }
        Phase.LISTENING -> mic.stop()
        Phase.IDLE, Phase.STARTING ->
            if (hasMic(context)) listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
        // The tap is ignored while the desk is working on a reply.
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
    // This suspends until the desk replies. The reply is then spoken, or skipped if blank, and
    // listening resumes.
    val reply = session.ask(operatorText)
    speakThenListen(listen, locale, ended, phase, scope, session, voice, reply)
}

/** Closes the trading window (lockSession) on the call's scope. */
private fun launchLock(scope: CoroutineScope, session: VoiceDeskSession) {
    // The lock is launched on the call's scope, so the click handler returns straight away.
    scope.launch { lockSession(session) }
}

/** Asks the desk to e-mail an unlock code (sendCode) on the call's scope. */
private fun launchSendCode(scope: CoroutineScope, session: VoiceDeskSession) {
    // The code request is launched on the call's scope, so the Send button's handler does not
    // suspend.
    scope.launch { sendCode(session) }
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
    // The code check runs on the call's scope. The desk's reply to it is spoken, and the mic then
    // reopens.
    scope.launch { verifyAndSpeak(session, code, listen, locale, ended, phase, scope, voice) }
}

/** Stops the mic and any speech, then confirms the draft with the desk and speaks its reply. */
private fun launchConfirm(
    mic: SupportMic,
    voice: SupportVoice,
    scope: CoroutineScope,
    phase: androidx.compose.runtime.MutableState<Phase>,
    session: VoiceDeskSession,
    listen: () -> Unit,
    locale: String,
    ended: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The mic and the speech stop before THINKING is shown, so nothing is heard or recognised
    // while the draft is confirmed. This path confirms through tapConfirm.
    mic.stop()
    voice.stop()
    phase.value = Phase.THINKING
    scope.launch { confirmAndSpeak(session, listen, locale, ended, phase, scope, voice) }
}

/** One typed question: stop the mic and any speech, then ask the desk. */
private fun askLaunch(
    mic: SupportMic, voice: SupportVoice, scope: CoroutineScope,
    phase: MutableState<Phase>, session: VoiceDeskSession, listen: () -> Unit,
    locale: String, ended: MutableState<Boolean>, q: String,
) {
    // Same order as launchConfirm: stop both directions, show THINKING, then ask the desk on the
    // scope.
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
    // Flips the flag first, so the listen() call in the unmute branch sees muted as false.
    muted.value = !muted.value
    if (muted.value) {
        mic.stop()
        phase.value = Phase.IDLE
    } else {
        listen()
    }
}

/**
 * Shows a pending order, close or SL/TP change, with its risk figures and confirm and cancel
 * buttons. When warned is set, Confirm does nothing for the first two seconds.
 */
@Composable
private fun DraftCard(
    draft: VoiceDesk.Draft, verdict: RiskDecision?, real: Boolean,
    hinglish: Boolean, warned: Boolean,
    onConfirm: () -> Unit, onCancel: () -> Unit,
) {
    // An order's accent is green only for side "BUY". Any other side shows red. Close and modify
    // drafts are always green.
    val accent = when (draft) {
        is VoiceDesk.Draft.Order -> if (draft.side == "BUY") CallGreen else CallRed
        is VoiceDesk.Draft.Close -> CallGreen
        is VoiceDesk.Draft.Modify -> CallGreen
    }
    // Second yes: when warned, the confirm button arms only after 2s.
    var armed by remember(warned) { mutableStateOf(!warned) }
    // The effect is keyed on Unit but sits inside this branch. If warned turns false and then true
    // again, remember(warned) resets armed to false and the delay runs afresh.
    if (warned) {
        LaunchedEffect(Unit) { delay(2000); armed = true }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(CallCard, RoundedCornerShape(16.dp))
            .border(
                1.dp, accent.copy(alpha = 0.6f),
                RoundedCornerShape(16.dp)
            )
            .padding(14.dp),
    ) {
        // One layout for each draft kind. The when is exhaustive over the three draft types.
        when (draft) {
            is VoiceDesk.Draft.Order -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${draft.side} ${draft.symbol}", color = accent,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Once the risk engine has measured the trade, show ITS
                    // approved size; the draft's own estimate is the fallback.
                    val displayLots = verdict?.approvedQuantity
                        ?: draft.lots.toPlainString()
                    // The count prefix appears only above one. For example, count 3 with 0.01 lots
                    // on demo reads "3 × 0.01 lot · DEMO".
                    Text(
                        "${if (draft.count > 1) "${draft.count} × " else ""}" +
                                "$displayLots lot · ${if (real) "REAL" else "DEMO"}",
                        color = CallMuted, fontSize = 12.sp,
                    )
                }
                // A missing take-profit shows as a dash. The levels suffix is added only when the
                // draft marks its levels as the assistant's own.
                Text(
                    "SL ${draft.stopLoss.toPlainString()}   TP ${
                        draft.takeProfit?.toPlainString() ?: "—"
                    }${if (draft.kavixLevels) "   · KAVIX AI levels" else ""}",
                    color = CallInk,
                    fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
                )
                // Risk display: engine numbers when the gate has run, the
                // user's own sizing basis as the fallback.
                val riskLine = when {
                    // The engine's figures take precedence once verdict.riskPct exists. A missing
                    // riskAmount leaves that part blank.
                    verdict?.riskPct != null ->
                        "Risk engine: ${verdict.riskAmount ?: ""} · " +
                                "${verdict.riskPct}% of balance"
                    // The fallback uses the draft's own sizing. For example, riskUsd 10 and
                    // riskPct 1 read "Risk 10 $ · 1% of balance".
                    draft.riskPct != null ->
                        "Risk ${draft.riskUsd?.toPlainString() ?: ""} $ · " +
                                "${draft.riskPct.toPlainString()}% of balance"
                    else -> null
                }
                // The risk line turns amber when the draft is above the rule and is pale green
                // otherwise. No line is drawn when neither risk percentage is known.
                riskLine?.let {
                    Text(
                        it, color = if (draft.aboveRule) CallAmber
                        else Color(0xFF9FE8B9), fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // The lot size at the 1% rule is appended only when the draft supplies it.
                if (draft.aboveRule) {
                    Text(
                        "Above your 1% rule${draft.lotsAtRule
                            ?.let { " — 1% = $it lot" } ?: ""}",
                        color = CallAmber, fontSize = 12.sp,
                    )
                }
                // A default warning is used when the draft has none. The second-yes suffix is
                // added only when warned is set.
                if (draft.confirmTwice) {
                    Text(
                        "⚠ ${draft.warning ?: "Above the safe risk line"}" +
                                if (warned) (if (hinglish)
                                    " — dobara confirm chahiye"
                                else " — needs your second yes") else "",
                        color = CallAmber, fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // Only the status string REDUCED_SIZE triggers this note. Other verdict statuses
                // show nothing here.
                if (verdict?.status == "REDUCED_SIZE") {
                    Text(
                        "The risk engine reduced the size to " +
                                "${verdict.approvedQuantity} lot",
                        color = CallAmber, fontSize = 12.sp,
                    )
                }
            }
            is VoiceDesk.Draft.Close -> {
                // The word is plural only above one position. A null symbol leaves an empty gap
                // between the count and the word.
                Text(
                    "Close ${draft.positionIds.size} ${draft.symbol ?: ""} " +
                            "position${if (draft.positionIds.size > 1) "s" else ""}",
                    color = accent, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A plus sign is added for zero and positive values, so zero reads "+0". Negative
                // values keep their own minus sign.
                draft.pl?.let {
                    Text(
                        "P/L now ${if (it.signum() >= 0) "+" else ""}" +
                                it.toPlainString(), color = CallInk,
                        fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
            is VoiceDesk.Draft.Modify -> {
                Text(
                    "Change SL / TP · ${draft.symbol}", color = accent,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                // At most four changes are listed, each by the last six characters of its position
                // id. Missing old or new levels show as dashes.
                draft.changes.take(4).forEach { c ->
                    Text(
                        "#${c.positionId.takeLast(6)}  " +
                                "SL ${c.oldStopLoss?.toPlainString() ?: "—"} → " +
                                "${c.stopLoss?.toPlainString() ?: "—"}   " +
                                "TP ${c.oldTakeProfit?.toPlainString() ?: "—"} → " +
                                (c.takeProfit?.toPlainString() ?: "—"),
                        color = CallInk, fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
        // Reminds the operator that the draft can also be answered by voice with yes or no.
        Text(
            if (hinglish) "Confirm ke liye \"haan\" boliye · cancel ke liye \"nahi\""
            else "Say \"yes\" to confirm · \"no\" to cancel",
            color = CallMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel needs no arming and calls onCancel directly.
            CallButton("Cancel", Color(0x22FFFFFF), Modifier.weight(1f),
                onClick = onCancel)
            // warned outranks real, so a warned real-money draft reads "Yes, do it anyway" and not
            // the real-money label.
            val confirmLabel = when {
                warned -> if (hinglish) "Haan, phir bhi karo" else "Yes, do it anyway"
                real -> "Confirm (real money)"
                else -> "Confirm"
            }
            // While a warned draft is unarmed, the amber is drawn at 35% alpha to show that the
            // button is not yet live.
            val confirmBg = when {
                warned -> if (armed) CallAmber
                else CallAmber.copy(alpha = 0.35f)
                else -> CallGreen
            }
            // A click before arming is dropped silently. Nothing is queued for later.
            CallButton(confirmLabel, confirmBg, Modifier.weight(1.4f),
                Color(0xFF04120C)) { if (armed) onConfirm() }
        }
    }
}

/**
 * Reads the arming flag from a state holder, for the helper below.
 */
private fun armedValue(armed: MutableState<Boolean>): Boolean = armed.value

/**
 * Writes the arming flag through the holder.
 */
private fun setArmedValue(armed: MutableState<Boolean>, value: Boolean) {
    armed.value = value
}

// The draft card only confirms once it has been armed.
private fun confirmIfArmed(armed: MutableState<Boolean>, onConfirm: () -> Unit) {
    // Calls onConfirm only while the flag is true. Otherwise the click has no effect.
    if (armedValue(armed)) onConfirm()
}

/**
 * A 50 dp pill button, clickable over its whole area, with the label centred. The ink colour
 * defaults to CallInk.
 */
@Composable
private fun CallButton(
    label: String,
    bg: Color,
    modifier: Modifier = Modifier,
    ink: Color = CallInk,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(50.dp)
            .background(bg, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The entry card that opens the call. The whole row is one click target, so the "Call" pill at its
 * end opens the call as well.
 */
@Composable
fun VoiceTradeBanner(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(listOf(Color(0xFF0B2A1A), Color(0xFF06140D))),
                    RoundedCornerShape(20.dp),
                )
                .border(1.dp, Color(0x5500C853), RoundedCornerShape(20.dp))
                .clickable(onClick = onOpen)
                .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(46.dp)
                    .background(CallGreen, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            KavixMark(size = 26.dp, green = Color(0xFF04120C), counter = Color.White)
        }
        Column(
            modifier = Modifier.padding(start = 14.dp).weight(1f),
        ) {
            Text(
                "Talk with KAVIX AI",
                color = CallInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Live call · \"Buy gold now\" — KAVIX checks momentum, news and risk, " +
                    "trades 0.01 lot at 1% risk after your yes",
                color = Color(0xFFB7C6D3),
                fontSize = 12.5.sp,
                lineHeight = 17.sp,
            )
        }
        Text(
            "Call",
            modifier =
                Modifier
                    .padding(start = 10.dp)
                    .background(CallGreen, RoundedCornerShape(99.dp))
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            color = Color(0xFF04120C),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The call screen's shared colour palette. Green, ink and muted are internal, so other files in
 * the module can reuse them.
 */
internal val CallGreen = Color(0xFF00C85A)
internal val CallInk = Color(0xFFE8EDF5)
internal val CallMuted = Color(0xFF8A93A6)
private val CallCard = Color(0xFF0F141B)
private val CallRed = Color(0xFFFF4D5E)
private val CallAmber = Color(0xFFF5B300)

// ── The request-a-code card for real accounts ───────────────────────────────

// Builds the code-entry card: a send button until a code has been sent, then a
// digits-only code field with a verify button, plus an optional error line.
@Composable
private fun CodeCard(
    sentTo: String?,
    error: String?,
    grantMinutes: Int,
    hinglish: Boolean,
    onSend: () -> Unit,
    onVerify: (String) -> Unit,
) {
    // The typed code lives only while this card is in composition. Once the card is replaced by
    // the countdown, the digits are discarded.
    val code = remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(CallCard, RoundedCornerShape(16.dp))
            .border(1.dp, CallAmber.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        // hinglish selects the romanised Hindi copy. Otherwise the English copy is shown.
        Text(
            if (hinglish) "Real account pe manual voice trade ke liye code chahiye"
            else "Manual voice trading on your REAL account needs a code",
            color = CallInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            if (hinglish) {
                "Code aapke ZENTRA e-mail pe aayega, $grantMinutes minute tak manual trading khuli rahegi. " +
                    "Analysis aur live update bina code ke chalte hain; Autopilot apna kaam karta rahega."
            } else {
                "We e-mail a code to your ZENTRA address; manual trading stays open for $grantMinutes minutes. " +
                    "Analysis and live updates work without it, and Autopilot keeps running."
            },
            color = CallMuted, fontSize = 12.sp, lineHeight = 16.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        // A null sentTo means no code has been sent yet, so only the Send button appears. Once the
        // desk reports where the code went, the entry field and Verify replace it.
        if (sentTo == null) {
            CallButton(
                label = if (hinglish) "Code bhejo" else "Send code",
                bg = CallAmber, ink = Color(0xFF1A1200),
                onClick = onSend,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Non-digits are dropped and the input is capped at six. For example, pasting
                // "12a34567" leaves "123456".
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                    placeholder = { Text("6-digit code · $sentTo", fontSize = 12.sp) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.weight(1f),
                )
                // Verify passes whatever has been typed, including fewer than six digits or
                // nothing at all.
                CallButton(
                    label = if (hinglish) "Check" else "Verify",
                    bg = CallGreen, ink = Color(0xFF04120C),
                    onClick = { onVerify(code.value) },
                    modifier = Modifier.width(96.dp),
                )
            }
        }
        // The error line appears under either state of the card.
        error?.let {
            Text(it, color = CallRed, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/**
 * Confirms through tapConfirm. The reply then goes through speakThenListen, so a blank reply
 * reopens the mic at once.
 */
internal suspend fun confirmAndSpeak(session: VoiceDeskSession, listen: () -> Unit, locale: String, ended: MutableState<Boolean>, phase: MutableState<Phase>, scope: CoroutineScope, voice: SupportVoice) {
    val reply: String = session.tapConfirm()
    speakThenListen(listen, locale, ended, phase, scope, session, voice, reply)
}

/**
 * Sends the recognised text to the desk and speaks its reply before the mic reopens.
 */
internal suspend fun askAndSpeak(session: VoiceDeskSession, said: String, listen: () -> Unit, locale: String, ended: MutableState<Boolean>, phase: MutableState<Phase>, scope: CoroutineScope, voice: SupportVoice) {
    val reply: String = session.ask(said)
    speakThenListen(listen, locale, ended, phase, scope, session, voice, reply)
}

/**
 * Suspends until the desk has closed the trading window.
 */
suspend fun lockSession(session: VoiceDeskSession) {

    session.lock()
}

/**
 * Suspends until the desk has handled the code request.
 */
suspend fun sendCode(session: VoiceDeskSession) {

    session.sendCode()
}

/**
 * The desk's reply to the code is spoken, or skipped if blank, and the mic then reopens.
 */
internal suspend fun verifyAndSpeak(session: VoiceDeskSession, code: String, listen: () -> Unit, locale: String, ended: MutableState<Boolean>, phase: MutableState<Phase>, scope: CoroutineScope, voice: SupportVoice) {
    val reply: String = session.verifyCode(code)
    speakThenListen(listen, locale, ended, phase, scope, session, voice, reply)
}

/**
 * Takes the same path as askAndSpeak, for a question given as text.
 */
internal suspend fun askQuestionAndSpeak(session: VoiceDeskSession, question: String, listen: () -> Unit, locale: String, ended: MutableState<Boolean>, phase: MutableState<Phase>, scope: CoroutineScope, voice: SupportVoice) {
    val reply: String = session.ask(question)
    speakThenListen(listen, locale, ended, phase, scope, session, voice, reply)
}

// ─── Chip ────────────────────────────────────────────────────────────────────

@Composable
private fun Chip(label: String, onClick: () -> Unit) {
    // An outlined pill that sends a fixed question when tapped.
    Text(
        text = label,
        color = CallGreen,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .border(1.dp, Color(0x5500C853), RoundedCornerShape(99.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

// One line of the call transcript: the operator's words on the right, KAVIX AI's on the left.
@Composable
private fun CallLine(fromUser: Boolean, text: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start) {
        // The operator's lines get a green tint and light ink. The desk's lines use the card
        // colour and muted ink.
        Text(
            text,
            Modifier.background(if (fromUser) Color(0x2200C85A) else CallCard, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (fromUser) CallInk else CallMuted, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
    }
}

// The code typed into the code card so far.
private fun codeCardCode(code: MutableState<String>): String = code.value

/**
 * Replaces the stored code as given, without the digit filter the text field applies.
 */
private fun setCodeCardCode(code: MutableState<String>, s: String) {
    code.value = s
}

// Hands the code on for verification only once all six digits are in.
private fun verifyCodeCardCode(onVerify: (String) -> Unit, code: MutableState<String>) {
    // Shorter or longer codes are ignored. Only exactly six characters are handed on.
    if (codeCardCode(code).length == 6) {
        onVerify(codeCardCode(code))
    }
}

// Re-invoke the call-screen components when their scope recomposes.
@Composable
private fun restartCallButton(label: String, bg: Color, modifier: Modifier, ink: Color, onClick: () -> Unit) {
    // Passes every argument to CallButton unchanged.
    CallButton(label, bg, modifier, ink, onClick)
}

@Composable
private fun restartChip(label: String, onClick: () -> Unit) {
    // Passes the label and click handler to Chip unchanged.
    Chip(label, onClick)
}

@Composable
private fun restartCodeCard(
    sentTo: String,
    error: String,
    minutes: Int,
    hinglish: Boolean,
    onSend: () -> Unit,
    onVerify: (String) -> Unit,
) {
    // sentTo and error are non-null here, so this path always shows the code field and an error
    // line.
    CodeCard(sentTo, error, minutes, hinglish, onSend, onVerify)
}

@Composable
private fun restartDraftCard(
    d: VoiceDesk.Draft,
    verdict: RiskDecision,
    real: Boolean,
    hinglish: Boolean,
    warned: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // verdict is non-null here, so the engine's figures are always available to the card.
    DraftCard(d, verdict, real, hinglish, warned, onConfirm, onCancel)
}

@Composable
private fun restartVoiceTradeBanner(onOpen: () -> Unit, modifier: Modifier) {
    // Forwards to the banner with the caller's modifier.
    VoiceTradeBanner(onOpen, modifier)
}

@Composable
private fun restartVoiceTradeCallScreen(newSession: () -> VoiceDeskSession, onBack: () -> Unit) {
    // Forwards both callbacks to the call screen unchanged.
    VoiceTradeCallScreen(newSession, onBack)
}
