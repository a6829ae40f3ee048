/*
 * Lists in-app alerts and lets the user mark them read, one at a time or all at once. On entry it
 * asks the caller to load once, then renders whatever ClientState holds: a failure notice, a
 * loading line, an empty notice or the list. Marking is handed back to the caller, by id for a
 * single alert, and the screen itself keeps only its scroll position.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.EmptyState
import com.sellatia.trader.ui.fxAccent

/** The in-app alerts: the list, one marked read on tap, or all at once. */
@Composable
fun NotificationsScreen(
    state: ClientState,
    onLoad: () -> Unit,
    onMarkRead: (String) -> Unit,
    onMarkAllRead: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // System back goes to the same onBack as the back row.
    BackHandler(onBack = onBack)
    // Keyed on Unit, so the load is requested once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }
    val list = state.notifications
    Column(webGround(modifier.fillMaxSize()).statusBarsPadding()) {
        WebBackRow("Alerts", onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shown only while the unread count is positive, and the label carries that count.
            if (state.unreadNotifications > 0) WebButton("Mark all read (${state.unreadNotifications})", false, onMarkAllRead)
            // Order matters. The unavailable notice shows only when no list is held, so a list
            // loaded earlier stays on screen after a later failure. Any other null list means
            // loading is still in progress.
            when {
                state.notificationsUnavailable && list == null ->
                    EmptyState("Alerts are unavailable", "They could not be loaded. Pull them again in a moment.")
                list == null -> StatusLine("Loading alerts…")
                list.isEmpty() -> EmptyState("No alerts yet", "Trade alerts and account notices appear here.")
                else -> InsetGroup {
                    list.forEachIndexed { i, n ->
                        if (i > 0) Rule()
                        // A blank title falls back to the category, and blank subtext parts are
                        // dropped, so an alert with an empty body shows only "category · date".
                        // Only unread rows get the dot, the "Mark read" value and a click action.
                        InsetRow(
                            n.title.ifBlank { n.category },
                            subtext = listOf(n.body, "${n.category} · ${shortDate(n.createdAt)}").filter { it.isNotBlank() }.joinToString("\n"),
                            icon = if (n.unread) { { Box(Modifier.size(8.dp).background(fxAccent, CircleShape)) } } else null,
                            value = if (n.unread) "Mark read" else null,
                            valueColor = fxAccent,
                            onClick = if (n.unread) { { onMarkRead(n.id) } } else null,
                        )
                    }
                }
            }
        }
    }
}
