/*
 * Builds the in-app guide as a Compose screen: a back row, a heading, two action cards, then one
 * collapsible card for each entry in UserGuide.topics. The screen owns a single piece of saveable
 * state, the id of the open topic. Every topic header reads and writes it, so opening one topic
 * closes whichever was open before. The setup and tour cards hold no state of their own and pass
 * taps to onFinishSetup and onReplayTour, while system back and the back row both call onBack.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/**
 * Maps a topic id to its leading icon; any id not listed here, including topics later added to
 * UserGuide, falls back to the help icon rather than failing.
 */
private fun topicIcon(id: String): ImageVector = when (id) {
    "about" -> Icons.Outlined.AutoAwesome
    "connect" -> Icons.Outlined.Link
    "plans" -> Icons.Outlined.Bolt
    "analysis" -> Icons.AutoMirrored.Outlined.ShowChart
    "autopilot" -> Icons.Outlined.SmartToy
    "risk" -> Icons.Outlined.Shield
    "riskWarning" -> Icons.Outlined.WarningAmber
    "history" -> Icons.Outlined.History
    "support" -> Icons.Outlined.SupportAgent
    else -> Icons.AutoMirrored.Outlined.HelpOutline
}

/**
 * In-app user guide. Topics are collapsible (only one open at a time);
 * their content comes from [UserGuide].
 */
@Composable
fun GuideScreen(onReplayTour: () -> Unit, onBack: () -> Unit, onFinishSetup: () -> Unit = {}, setupPending: Boolean = false) {
    // Intercepts system back while this screen is composed, so it goes through the same onBack
    // callback as the back row instead of the default handling.
    BackHandler(onBack = onBack)
    // Holds the id of the expanded topic, or null when all are collapsed; it starts on the first
    // topic and survives recreation because it is a saveable String. first() throws if
    // UserGuide.topics is empty.
    var open by rememberSaveable { mutableStateOf<String?>(UserGuide.topics.first().id) }

    Column(webGround(Modifier.fillMaxSize())) {
        WebBackRow("Guide", onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 14.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            WebHeading(
                "How KAVIX works",
                "Every part of the app in plain words. Tap a topic to open it.",
                "KAVIX AI · USER GUIDE",
            )

            // Guided setup — re-enter the wizard to continue or redo setup.
            Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // setupPending switches both the title and the button label, and is also passed to
                // WebButton as its second argument, while the tap always goes to onFinishSetup.
                Text(if (setupPending) "Finish setup" else "Guided setup", color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Plan, Connect MT5, risk limits and Autopilot, one step at a time with the defaults filled in. Just tap Next.", color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
                WebButton(if (setupPending) "Continue where I left off" else "Open guided setup", setupPending, onClick = onFinishSetup)
            }

            // Guided tour — replay the walkthrough (Next, Back, Skip).
            Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Show me around", color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The step count is read from UserGuide.tour at composition, so the text follows
                // the list; for example, a five-entry tour shows 5 steps.
                Text("${UserGuide.tour.size} steps · highlights each real tab and button, with Next, Back and Skip.", color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
                WebButton("Replay the tour", primary = true, onClick = onReplayTour)
            }

            UserGuide.topics.forEachIndexed { index, topic ->
                val isOpen = open == topic.id
                // Each topic animates its own chevron angle toward 180 when open and 0 when
                // closed, over 220 ms, so one toggle rotates both the old and the new topic's
                // arrows at the same time.
                val chevron by animateFloatAsState(
                    targetValue = if (isOpen) 180f else 0f,
                    animationSpec = tween(220),
                    label = "chevron",
                )
                Column(Modifier.webCard(padding = 0.dp)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { open = if (isOpen) null else topic.id }
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the riskWarning topic uses the gold tone, for both its icon tint
                        // and the 13%-alpha circle behind it; every other topic uses the accent
                        // colour.
                        val tone = if (topic.id == "riskWarning") fxGold else fxAccent
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(tone.copy(alpha = 0.13f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(topicIcon(topic.id), null, Modifier.size(19.dp), tint = tone)
                        }
                        Column(Modifier.weight(1f)) {
                            // The number shown is the 1-based position, so the first topic reads
                            // 1; it follows list order, not the id.
                            Text("${index + 1}", color = fxMuted, fontSize = 12.sp)
                            Text(topic.title, color = fxText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Icon(
                            Icons.Outlined.KeyboardArrowDown,
                            contentDescription = if (isOpen) "Collapse" else "Expand",
                            Modifier
                                .size(22.dp)
                                .graphicsLayer { rotationZ = chevron },
                            tint = fxMuted,
                        )
                    }
                    // Body content is only composed while visible or animating out; it expands and
                    // fades in on open, and shrinks and fades out on close.
                    AnimatedVisibility(
                        visible = isOpen,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut(),
                    ) {
                        Column(
                            Modifier
                                .padding(start = 62.dp, end = 16.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each entry of topic.body becomes its own Text, spaced 8 dp apart, so
                            // paragraphs are separated by list entries rather than by line breaks.
                            topic.body.forEach { line ->
                                Text(line, color = fxChipInk, fontSize = 15.sp, lineHeight = 20.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
