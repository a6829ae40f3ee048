/*
 * Composable cards for the stages of linking a trading account. Each card draws only from its
 * parameters and shares no state with the others, and every user action goes back through the
 * callbacks it is given. ConnectingCard shows a request that is still in flight, and
 * ConnectSuccessCard celebrates a finished connect with a one-shot animation.
 * WaitingActivationCard covers a REAL account waiting for manual activation, and it switches to a
 * turn-on prompt once the activation data reports ready. shortClock formats the last-check time
 * that appears in the waiting card's status line.
 */
package com.sellatia.trader.ui.client

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.ConnectPhase
import com.sellatia.trader.data.ConnectProgress
import com.sellatia.trader.data.RealActivationRules
import com.sellatia.trader.notify.MomentSound
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxAmberLine
import com.sellatia.trader.ui.fxAmberSoft
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSelected
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.kavix.rememberLoop
import com.sellatia.trader.ui.kavix.rememberReducedMotion
import java.time.Instant
import java.time.ZoneId

/**
 * Turns an epoch-millisecond timestamp into a 24-hour "HH:mm" string in the device's time zone.
 * Null input gives null, so callers can chain it with ?.let and drop the text. For example, a time
 * that falls at 9:05 local gives "09:05".
 */
fun shortClock(millis: Long?): String? {
    if (millis == null) return null
    // The conversion uses ZoneId.systemDefault(), so the same millis can show different clocks on
    // devices set to different zones. Seconds are dropped, not rounded.
    val t = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalTime()
    return "%02d:%02d".format(t.hour, t.minute)
}

/**
 * Shown after a REAL account is connected while it waits for manual
 * activation by the KAVIX team. Shows a live status line and offers
 * support, a manual re-check and "do this later". Once [ActivationWait.ready]
 * is set, the card turns into a prompt to switch Autopilot on.
 *
 * [compact] drops the header row and the timing hint and leads with a
 * short "what happens next" explanation instead.
 */
@Composable
fun WaitingActivationCard(
    wait: ActivationWait,
    onCheck: () -> Unit,
    onSupport: () -> Unit,
    onLater: () -> Unit,
    onTurnOn: () -> Unit,
    onPlans: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Whether to show the "Do this later" link. */
    showLater: Boolean = true,
    compact: Boolean = false,
) {
    // When reduced motion is on, it is passed to the pulse loop below so the halo and status dot
    // can stay still.
    val reduced = rememberReducedMotion()
    val shape = RoundedCornerShape(18.dp)

    // The ready state replaces the whole card. Its accent border and the single turn-on button
    // show that no more waiting or checking is needed.
    if (wait.ready) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(shape)
                .background(fxSelected)
                .border(1.5.dp, fxAccent, shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.CheckCircle,
                    contentDescription = null,
                    tint = fxBull,
                    modifier = Modifier.size(26.dp),
                )
                Text(
                    "Autopilot ready — turn it on",
                    color = fxText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.snug,
                )
            }
            Text(
                "The KAVIX team activated your REAL account. Read the terms, tick the box " +
                    "and turn Autopilot on when you want it.",
                color = fxMuted,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
            WebButton("Turn on Autopilot", primary = true, onClick = onTurnOn)
        }
        // The early return means the pulse loop and the waiting layout are never composed once the
        // account is ready.
        return
    }

    // Only the waiting layout reads pulse.value. It is read inside drawBehind and graphicsLayer,
    // so each animation frame only redraws and does not recompose the card.
    val pulse = rememberLoop(2400, reduced, 0.6f, true, "wait-pulse")
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(fxAmberSoft)
            .border(1.dp, fxAmberLine, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The compact variant leads with WHAT HAPPENS NEXT.
        if (compact) {
            Text("WHAT HAPPENS NEXT", color = fxGold, style = KavixType.eyebrow)
        }
        // The non-compact variant has a header row with a pulsing hourglass badge and a two-line
        // title. The compact variant shows the eyebrow above instead.
        if (!compact) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .drawBehind {
                            // The halo fill breathes with the pulse. If pulse runs from 0 to 1,
                            // alpha goes from 0.14 to 0.28, while the outline ring stays at a
                            // fixed 0.55.
                            drawCircle(fxGold.copy(alpha = 0.14f + pulse.value * 0.14f))
                            drawCircle(
                                fxGold.copy(alpha = 0.55f),
                                style = Stroke(1.5.dp.toPx()),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.HourglassTop,
                        contentDescription = null,
                        tint = fxGold,
                        modifier = Modifier.size(20.dp),
                    )
                }
                // weight(1f) gives the title column all the row width left over after the 38dp
                // badge and the spacing.
                Column(modifier = Modifier.weight(1f)) {
                    Text("REAL ACCOUNT · CONNECTED", color = fxGold, style = KavixType.eyebrow)
                    Text(
                        "Waiting for KAVIX activation",
                        color = fxText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = KavixType.snug,
                    )
                }
            }
        }

        // Exactly one explanation paragraph is shown. The longer one appears in the full card and
        // the shorter, smaller one in compact, because compact already opened with the "what
        // happens next" eyebrow.
        if (!compact) Text(
            "Your REAL account is connected and KAVIX is watching it. Auto-trading on " +
                "real money starts only after the KAVIX team activates it.",
            color = fxChipInk,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        else Text(
            "The KAVIX team activates REAL accounts by hand. When it's done, this " +
                "turns green and you can switch Autopilot on.",
            color = fxChipInk,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        // The timing hint with the clock icon appears only in the full card.
        if (!compact) Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Schedule,
                contentDescription = null,
                tint = fxMuted,
                modifier = Modifier.size(16.dp),
            )
            Text(
                "Usually within a few minutes during working hours.",
                color = fxMuted,
                fontSize = 13.sp,
            )
        }

        // When a paid plan is also required, only the first entry returned by
        // RealActivationRules.missing for wait.detail is named, even if several are missing.
        if (wait.needsPaidPlan) {
            Text(
                "Also needed: ${RealActivationRules.missing(wait.detail).first()}.",
                color = fxChipInk,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
            // The "See plans" link is left out entirely when no onPlans callback is given, so
            // callers without a plans screen get plain text only.
            if (onPlans != null) {
                Text(
                    "See plans",
                    color = fxAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onPlans)
                        .padding(vertical = 4.dp),
                )
            }
        }

        // Live status line: a spinner while checking, otherwise a pulsing
        // dot with the time of the last check.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(fxGold.copy(alpha = 0.08f))
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An active check shows a small spinner. Otherwise it shows a dot whose opacity
            // follows the shared pulse.
            if (wait.checking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = fxGold,
                )
            } else {
                // The dot's alpha is pulse * 0.55 + 0.45. A pulse of 0 gives 0.45 and a pulse of 1
                // gives 1.0, so the dot dims but never disappears.
                Box(
                    Modifier
                        .size(8.dp)
                        .graphicsLayer { alpha = pulse.value * 0.55f + 0.45f }
                        .background(fxGold, CircleShape),
                )
            }
            // Text priority runs checking, then a note, then the default line. The default line
            // only gets the " · last HH:mm" suffix when lastCheckedAt is not null, so a missing
            // time shows the bare sentence.
            Text(
                when {
                    wait.checking -> "Checking with KAVIX…"
                    wait.note != null -> wait.note
                    else -> "Live status · checking automatically every 20 seconds" +
                        (shortClock(wait.lastCheckedAt)?.let { " · last $it" } ?: "")
                },
                color = fxChipInk,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }

        WebButton("Message KAVIX support", primary = true, onClick = onSupport)
        // While a check runs, the button keeps its layout but relabels itself, and its click is
        // swallowed. Repeated taps therefore cannot start overlapping checks through onCheck.
        WebButton(
            if (wait.checking) "Checking…" else "Check again",
            primary = false,
            onClick = { if (!wait.checking) onCheck() },
        )

        // showLater lets hosts that have no way to defer hide the link. The clip comes before
        // clickable, so the ripple stays inside the rounded bounds.
        if (showLater) Text(
            "Do this later",
            color = fxMuted,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onLater)
                .padding(vertical = 8.dp),
        )

        // This closing note is shown in both the full and compact waiting layouts.
        Text(
            "Nothing is traded on this account until it is activated and you turn Autopilot on.",
            color = fxFaint,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Progress card shown while a connect request is in flight: a headline,
 * a detail line and a three-step rail.
 */
@Composable
fun ConnectingCard(phase: ConnectPhase, statusWord: String?, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier.fillMaxWidth().webCard(18.dp, 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header pairs an indefinite spinner with a headline and detail text that both come
        // from ConnectProgress for the current phase.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.5.dp,
                color = fxAccent,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    ConnectProgress.headline(phase),
                    color = fxText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = KavixType.snug,
                )
                Text(
                    // No status word is passed while the request is still being sent.
                    ConnectProgress.detail(
                        if (phase == ConnectPhase.SENDING) null else statusWord,
                    ),
                    color = fxMuted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }

        // The rail is filled up to the current stage.
        val stage = if (phase == ConnectPhase.SENDING) 0 else 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each label's bar and text light up when its index is at most stage. SENDING lights
            // only "Sent securely", and any other phase lights the first two. Because stage is
            // never above 1, the "Connected" step always stays in the unlit colours on this card.
            listOf("Sent securely", "Linking account", "Connected").forEachIndexed { i, label ->
                val doneOrActive = i <= stage
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (doneOrActive) fxAccent else fxBorder),
                    )
                    Text(
                        label,
                        color = if (doneOrActive) fxText else fxFaint,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        Text(
            "Please keep this screen open. Connect is locked until this finishes, so nothing is sent twice.",
            color = fxFaint,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Success card for a completed connect: a ring and a checkmark that draw
 * themselves, a haptic confirm and a chime, then the title, [summary] and
 * an optional [footer]. The animation replays whenever [eventKey] changes.
 */
@Composable
fun ConnectSuccessCard(
    summary: String,
    eventKey: String,
    modifier: Modifier = Modifier,
    title: String? = "Connected",
    footer: String? = null,
) {
    val reduced = rememberReducedMotion()
    val context = LocalContext.current
    val view = LocalView.current

    // Keying these Animatables on eventKey creates fresh ones for each new event. A new key
    // therefore restarts the drawing from 0, or from 1 under reduced motion, where the first frame
    // is already complete.
    val draw = remember(eventKey) { Animatable(if (reduced) 1f else 0f) }
    val ring = remember(eventKey) { Animatable(if (reduced) 1f else 0f) }
    val scale = remember(eventKey) { Animatable(1f) }

    // The effect is keyed the same way, so the haptic, the chime and the animation run once per
    // distinct eventKey and not on every recomposition.
    LaunchedEffect(eventKey) {
        // Haptic and chime first; a failing sound is ignored.
        view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // CONFIRM exists only from API 30 (R). Older devices get the generic VIRTUAL_KEY
                // tap instead.
                HapticFeedbackConstants.CONFIRM
            } else {
                HapticFeedbackConstants.VIRTUAL_KEY
            },
        )
        runCatching { MomentSound.play(context) }

        // Under reduced motion, the haptic and chime still play, but the animations are skipped
        // because draw and ring already start at 1 and scale at 1.
        if (reduced) return@LaunchedEffect
        // The ring completes, then the tick draws inside it, then the icon
        // settles with a small overshoot.
        ring.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
        draw.animateTo(1f, tween(360, easing = FastOutSlowInEasing))
        // Each animateTo suspends until it finishes, so the steps run strictly one after another.
        // This short 110 ms pop to 1.08 starts only after the tick is fully drawn.
        scale.animateTo(1.08f, tween(110))
        // A damping ratio below 1 makes the spring underdamped. The scale therefore swings back
        // past 1 and settles with a small bounce.
        scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f))
    }

    // A brighter green on the dark theme, fxBull otherwise.
    val green = if (fxIsDark) Color(0xFF25C65E) else fxBull

    Column(
        modifier = modifier.fillMaxWidth().webCard(
            18.dp,
            18.dp,
            green.copy(alpha = 0.55f),
            1.5.dp,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Scaling in graphicsLayer enlarges only the drawing. The 84dp layout slot stays the same,
        // so the text below does not move during the pop.
        Box(
            modifier = Modifier
                .size(84.dp)
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Everything is laid out in units of this radius. With the 84dp box it is 42dp.
                // The arc's top-left at 0.22r and size of 1.56r centre the ring on the box with a
                // radius of 0.78r, about 33dp. The glow's alpha is 0.28 times the ring's progress,
                // so it is invisible until the ring starts.
                val radius = size.minDimension / 2f

                // A soft glow behind everything, growing with the ring.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            green.copy(alpha = 0.28f * ring.value),
                            Color.Transparent,
                        ),
                        radius = radius,
                    ),
                    radius = radius,
                )

                // The ring draws itself as an arc, starting at the top.
                drawArc(
                    color = green,
                    startAngle = -90f,
                    sweepAngle = 360f * ring.value,
                    useCenter = false,
                    topLeft = Offset(radius * 0.22f, radius * 0.22f),
                    size = Size(radius * 1.56f, radius * 1.56f),
                    style = Stroke(width = 4.5.dp.toPx(), cap = StrokeCap.Round),
                )

                // The tick draws itself along its path.
                val tick = Path().apply {
                    // Screen y grows downward, so the tick drops down-right from its start to the
                    // corner at (0.88r, 1.28r), then rises up-right to its end.
                    moveTo(radius * 0.62f, radius * 1.02f)
                    lineTo(radius * 0.88f, radius * 1.28f)
                    lineTo(radius * 1.40f, radius * 0.74f)
                }
                // PathMeasure gives the tick's total length. The first leg is about 0.368r and the
                // second about 0.750r, so the whole tick is about 1.117r.
                val measure = PathMeasure().apply {
                    setPath(tick, false)
                }
                val partial = Path()
                // The partial tick is cut from 0 to length × draw. At draw 0.5 that is about
                // 0.559r, so the short leg is complete and about 0.19r of the long leg shows.
                // Passing true starts the segment with a moveTo, so the partial path begins
                // cleanly at the tick's start.
                measure.getSegment(
                    0f,
                    measure.length * draw.value,
                    partial,
                    true,
                )
                // The round caps and joins keep the growing tip and the corner of the tick smooth
                // at every partial length.
                drawPath(
                    path = partial,
                    color = green,
                    style = Stroke(
                        width = 6.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }

        // The title, when given, is followed by a check mark. The line uses tabular figures like the
        // other KavixType number styles.
        if (title != null) Text(
            "${title} ✓",
            color = fxText,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = KavixType.tight,
            style = KavixType.tabular,
        )

        Text(
            summary,
            color = fxChipInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )

        // The footer line is added only when a footer is passed, so cards without one end at the
        // summary.
        if (footer != null) Text(
            footer,
            color = fxMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp,
        )
    }
}
