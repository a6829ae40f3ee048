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

private val CallBg = Color(0xFF07090C)

internal val CallGreen = Color(0xFF00C85A)

internal val CallInk = Color(0xFFE8EDF5)

internal val CallMuted = Color(0xFF8A93A6)

private val CallCard = Color(0xFF0F141B)

private val CallRed = Color(0xFFFF4D5E)

private val CallAmber = Color(0xFFF5B300)

private enum class Phase { IDLE, LISTENING, THINKING, SPEAKING, STARTING }

/** Full-screen voice agent — Talk with KAVIX AI. */
@Composable
fun VoiceTradeCallScreen(newSession: () -> VoiceDeskSession, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { newSession() }
    val desk by session.state.collectAsState()
    val voice = remember { SupportVoice(context) }
    val mic = remember { SupportMic(context) }
    var phase by remember { mutableStateOf(Phase.STARTING) }
    var partial by remember { mutableStateOf("") }
    var ended by remember { mutableStateOf(false) }
    var muted by remember { mutableStateOf(false) }
    val list = rememberLazyListState()

    val hinglish = desk.lang in setOf("hi", "hinglish", "mr", "gu")
    // Only "hi" and "hinglish" switch speech to hi-IN. "mr" and "gu" count as `hinglish` for card
    // text but still use en-IN.
    val locale = if (desk.lang == "hi" || desk.lang == "hinglish") "hi-IN" else "en-IN"

    fun hasMic(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // Stops audio in both directions and leaves the screen.
    fun end() {
        // Set before stopping audio so that any speech-finished or transcript callbacks still
        // pending do nothing.
        ended = true
        mic.stop()
        voice.stop()
        onBack()
    }

    // Speaks a reply; `then` runs once speech finishes, unless the call has ended.
    fun say(text: String, lang: String, then: () -> Unit) {
        // The call may have ended while a reply was being fetched, so nothing is spoken after
        // end().
        if (ended) return
        voice.speak(text, lang) {
            // Speech can finish after end() or dispose, so `ended` is checked again before `then`
            // runs.
            scope.launch { if (!ended) then() }
        }
    }

    // Declared before it is assigned so the lambda can call itself. Each spoken reply ends by
    // calling listen() again, which keeps the call in a loop of listen, ask, speak.
    lateinit var listen: () -> Unit
    listen = {
        if (ended) Unit
        else if (muted) phase = Phase.IDLE
        else if (!hasMic()) {
            phase = Phase.IDLE
        } else {
            phase = Phase.LISTENING
            partial = ""
            // Stops any speech still playing before the mic opens, so the recogniser does not pick
            // up the agent's own voice.
            voice.stop()
            mic.listen(locale) { transcript, isFinal ->
                partial = transcript
                // Partial transcripts only update the caption. A question is sent only for a
                // final, non-blank result.
                if (isFinal && transcript.isNotBlank()) {
                    phase = Phase.THINKING
                    scope.launch {
                        val reply = session.ask(transcript)
                        phase = Phase.SPEAKING
                        say(reply, locale) { listen() }
                    }
                }
            }
        }
    }

    // The grant result is not read here. listen() checks the permission again and falls back to
    // IDLE if it was denied.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        listen()
    }

    val greeting = "Hi, this is KAVIX AI. Tell me what to do — for example, buy gold now, or how is the market."
    // Ticks once a second so the unlock countdown below recomposes without any other state change.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            nowMs = System.currentTimeMillis()
        }
    }
    LaunchedEffect(Unit) { session.refreshUnlock() }
    LaunchedEffect(Unit) {
        phase = Phase.SPEAKING
        // The greeting is always spoken with en-IN, whatever `desk.lang` is.
        say(greeting, "en-IN") {
            if (!ended) {
                // On first run without the permission, the greeting ends with the system prompt.
                // Listening starts from the permission callback.
                if (hasMic()) listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    // Keyed on the line count, so it scrolls only when lines are added. The empty check avoids
    // scrolling to index -1.
    LaunchedEffect(desk.lines.size) {
        if (desk.lines.isNotEmpty()) list.animateScrollToItem(desk.lines.size - 1)
    }
    BackHandler(enabled = true) { end() }
    // Covers leaving the screen without end(), for example when the host navigates away. It
    // releases mic and speaker but does not call onBack.
    DisposableEffect(Unit) {
        onDispose {
            ended = true
            mic.stop()
            voice.stop()
        }
    }

    val pulse = rememberInfiniteTransition(label = "orb")
    val orbScale by pulse.animateFloat(
        initialValue = 1f,
        targetValue = if (phase == Phase.LISTENING || phase == Phase.SPEAKING) 1.08f else 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "orbScale",
    )

    Column(Modifier.fillMaxSize().background(CallBg).statusBarsPadding().navigationBarsPadding().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            KavixMark(size = 34.dp, bg = CallGreen, fg = Color.White)
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text("Talk with KAVIX AI", color = CallInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Voice call · trade by voice", color = CallMuted, fontSize = 12.5.sp)
            }
            Text(
                if (desk.real) "REAL MONEY" else "DEMO",
                Modifier.border(1.dp, if (desk.real) CallAmber else CallGreen, RoundedCornerShape(99.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (desk.real) CallAmber else CallGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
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
                        // A tap always cuts off speech first. While listening, the tap stops the
                        // mic. In any other phase it starts listening or asks for the permission.
                        voice.stop()
                        if (phase == Phase.LISTENING) {
                            mic.stop()
                            phase = Phase.IDLE
                        } else if (hasMic()) listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
                    },
                contentAlignment = Alignment.Center,
            ) { KavixMark(size = 64.dp, bg = Color(0xFF04120C), fg = Color.White) }
        }
        Text(
            when (phase) {
                Phase.LISTENING -> "Listening…"; Phase.THINKING -> "Checking the market…"; Phase.SPEAKING -> "Speaking… tap to interrupt"
                Phase.STARTING -> "Connecting…"; Phase.IDLE -> if (muted) "Muted — tap Unmute" else "Tap the orb and talk"
            },
            Modifier.fillMaxWidth(), color = CallInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        desk.unlock?.let { u ->
            if (desk.real && u.required) {
                // Whole seconds left in the unlock window. A null `untilMs` makes this negative,
                // so the code card shows. For example, an `untilMs` 90_500 ms ahead gives 90,
                // shown as "1:30".
                val left = ((u.untilMs ?: 0L) - nowMs) / 1000
                if (u.unlocked && left > 0) {
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Text("Manual voice trading open · %d:%02d left".format(left / 60, left % 60), color = CallAmber, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        Text("Lock", Modifier.padding(start = 10.dp).border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(99.dp)).clickable { scope.launch { session.lock() } }.padding(horizontal = 10.dp, vertical = 3.dp), color = CallInk, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    CodeCard(desk.codeSentTo, desk.codeError, u.minutes, hinglish, { scope.launch { session.requestCode() } }) { code ->
                        scope.launch {
                            val reply = session.verifyCode(code)
                            phase = Phase.SPEAKING
                            say(reply, locale) { listen() }
                        }
                    }
                }
            }
        }
        if (partial.isNotBlank()) Text("“$partial”", Modifier.fillMaxWidth().padding(top = 4.dp), color = CallMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp), state = list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(desk.lines) { line -> CallLine(line.first, line.second) }
        }
        desk.draft?.let { draft ->
            DraftCard(draft, desk.verdict, desk.real, hinglish, desk.warned, {
                // The mic is closed first so a late transcript cannot start a second request while
                // the order is being confirmed.
                mic.stop()
                phase = Phase.THINKING
                scope.launch {
                    val reply = session.confirm()
                    phase = Phase.SPEAKING
                    say(reply, locale) { listen() }
                }
            }, { session.cancel() })
            if (desk.real) desk.notice?.let { Text(it, Modifier.padding(top = 6.dp), color = CallMuted, fontSize = 11.5.sp, lineHeight = 15.sp) }
        }
        // The quick-question chips show only when no draft order is waiting for a yes or no.
        if (desk.draft == null) {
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
        desk.error?.let { Text(it, Modifier.padding(top = 6.dp), color = CallRed, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            CallButton(if (muted) "Unmute" else "Mute", Color(0x22FFFFFF), Modifier.weight(1f)) {
                muted = !muted
                // Muting stops the mic and parks the call in IDLE. listen() also checks `muted`,
                // so speech that finishes while muted does not reopen the mic. Unmuting restarts
                // listening.
                if (muted) {
                    mic.stop()
                    phase = Phase.IDLE
                } else listen()
            }
            CallButton("End call", CallRed, Modifier.weight(2f)) { end() }
        }
        Text(
            "KAVIX AI can make mistakes. Not investment advice — trading carries risk. Every order is checked by the KAVIX risk engine and needs your yes.",
            Modifier.fillMaxWidth().padding(vertical = 10.dp), color = CallMuted, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 15.sp,
        )
    }
}
