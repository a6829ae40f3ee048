/*
 * Shows a swipeable onboarding guide with one page per entry in STEPS. Each page has a looping
 * pulse animation around the step icon. Each page also fades and drops as it scrolls away from the
 * center. Below the pager, a row of dots and a Next button follow the pager's current page. The
 * button scrolls forward one page at a time. On the last page the button becomes Get started and
 * calls onDone, which Skip and the system back gesture also call from any page.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxAccentDeep
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBrandInk
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The order of this list sets the page order. The pager's page count, the "STEP n OF m" label and
 * the dot row all read its size, so adding or removing an entry updates all three together.
 */
private val STEPS = listOf(
    HowStep(
        Icons.Outlined.Tune,
        "Choose a plan",
        "Pick the plan that fits you and send the request. No payment is taken in the app — the KAVIX team confirms your payment and your plan turns on.",
    ),
    HowStep(
        Icons.Outlined.Link,
        "Connect your MT5",
        "Once your plan is active, link the MT5 account you already trade with: pick your broker and server, then enter your MT5 login. Your money stays with your broker.",
    ),
    HowStep(
        Icons.Outlined.SmartToy,
        "Turn on Autopilot",
        "Recommended settings are already applied. KAVIX trades only when its rules and your risk limits allow. Pause it or press Emergency stop whenever you want.",
    ),
    HowStep(
        Icons.Outlined.Visibility,
        "Watch the AI work",
        "Trading shows every scan, each plan with its entry, stop and target, and why others were passed over. Ask KAVIX AI anything.",
    ),
    HowStep(
        Icons.Outlined.Insights,
        "Track every trade",
        "Performance is built from your real closed trades. Trading can lose money; KAVIX promises no profit or win rate.",
    ),
)

/**
 * Draws a ring that grows and fades, looping every 1800 ms, behind a fixed faint disc and a
 * gradient icon badge.
 */
@Composable
private fun StepArt(icon: ImageVector) {
    val t = rememberInfiniteTransition(label = "art")
    // With RepeatMode.Restart, p runs from 0 to 1 and then jumps straight back to 0, so the ring
    // snaps back to small each cycle instead of shrinking back.
    val p by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1800), RepeatMode.Restart),
        label = "p",
    )
    Box(Modifier.size(180.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(180.dp)) {
            // The radius goes from 55% to 100% of half the 180 dp canvas. At p = 0.5 the radius is
            // 0.775 × 90 dp ≈ 69.75 dp and the alpha is 0.5 × 0.25 = 0.125. At p = 1 the alpha
            // reaches 0, so the jump back to the small ring can't be seen.
            drawCircle(
                color = fxAccent.copy(alpha = (1f - p) * 0.25f),
                radius = (size.minDimension / 2f) * (0.55f + p * 0.45f),
                style = Stroke(width = 2.dp.toPx()),
            )
            // This disc sits at the ring's starting radius (about 49.5 dp), so the ring seems to
            // grow out of it and stays just outside the 88 dp badge, which has a 44 dp radius.
            drawCircle(fxAccent.copy(alpha = 0.10f), radius = size.minDimension / 2f * 0.55f)
        }
        Box(
            Modifier.size(88.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(fxAccent, fxAccentDeep))),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(40.dp), tint = fxBrandInk) }
    }
}

@Composable
fun HowToUseScreen(onDone: () -> Unit) {
    // A back press leaves the guide through onDone rather than moving to the previous page.
    BackHandler { onDone() }
    val state = rememberPagerState(pageCount = { STEPS.size })
    val scope = rememberCoroutineScope()
    // currentPage switches at roughly the midpoint of a swipe, so the button label can change to
    // Get started before the last page has settled.
    val isLast = state.currentPage == STEPS.lastIndex

    Column(webGround(Modifier.fillMaxSize()).padding(horizontal = 24.dp).padding(top = 12.dp, bottom = 24.dp)) {
        // Top bar: title and Skip
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("How to use KAVIX", color = fxMuted, fontSize = 13.sp,
                 fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("Skip", color = fxAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                 modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onDone() }.padding(horizontal = 10.dp, vertical = 8.dp))
        }

        HorizontalPager(state = state, modifier = Modifier.weight(1f)) { index ->
            val step = STEPS[index]
            Column(
                Modifier.fillMaxSize().graphicsLayer {
                    // pageOffset is this page's distance from the viewed position, in pages,
                    // capped at 1. For example, if currentPage is 1 with a fraction of 0.3, page 2
                    // gets |1 − 2 + 0.3| = 0.7, which gives an alpha of 0.58 and a translationY of
                    // 28 px (pixels, not dp). Because the state is read inside the layer block,
                    // scrolling updates only the layer and does not recompose the page content.
                    val pageOffset = abs(state.currentPage - index + state.currentPageOffsetFraction).coerceIn(0f, 1f)
                    alpha = 1f - 0.6f * pageOffset
                    translationY = 40f * pageOffset
                },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                StepArt(step.icon)
                Spacer(Modifier.height(28.dp))
                // index starts at 0, so the first page shows STEP 1.
                Text("STEP ${index + 1} OF ${STEPS.size}", color = fxAccent, fontSize = 11.sp,
                     fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp)
                Spacer(Modifier.height(8.dp))
                Text(step.title, color = fxText, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                     letterSpacing = KavixType.tight, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                Text(step.body, color = fxMuted, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
            }
        }

        // Page indicators
        Row(Modifier.fillMaxWidth().padding(vertical = 18.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // Each dot animates its width between 7 and 22 dp and its color over 250 ms when it
            // becomes or stops being the current page. The height stays at 7 dp, so the 50%
            // corners make a circle when the dot is inactive and a pill when it is active.
            repeat(STEPS.size) { i ->
                val active = i == state.currentPage
                val w by animateDpAsState(if (active) 22.dp else 7.dp, animationSpec = tween(250), label = "dot")
                val c by animateColorAsState(if (active) fxAccent else fxBorder, animationSpec = tween(250), label = "dotColor")
                Box(Modifier.padding(horizontal = 3.dp).height(7.dp).width(w).clip(RoundedCornerShape(50)).background(c))
            }
        }

        // Next / Get started
        Box(
            Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(listOf(fxAccent, fxAccentDeep)))
                .clickable {
                    // The isLast guard keeps currentPage + 1 within lastIndex. animateScrollToPage
                    // suspends, so it runs in the composition's scope. A tap during the animation
                    // starts another scroll, counted from whatever currentPage is at that moment.
                    if (isLast) onDone() else scope.launch { state.animateScrollToPage(state.currentPage + 1) }
                },
            contentAlignment = Alignment.Center,
        ) { Text(if (isLast) "Get started" else "Next", color = fxBrandInk, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        // Together with the text's 6 dp top padding, this leaves a 12 dp gap below the button.
        Spacer(Modifier.height(6.dp))
        Text("You can open this guide again from Account.", color = fxMuted, fontSize = 12.sp, textAlign = TextAlign.Center,
             modifier = Modifier.fillMaxWidth().padding(top = 6.dp).background(Color.Transparent))
    }
}
