/*
 * Mt5Shell is the signed-in client's main screen: it reads everything to display from one
 * ClientState and sends every user action back up through the callbacks it is given. It keeps only
 * local view state: the current tab, three flags for screens that cover the whole shell, and stop
 * and target prices picked on the chart. When an overlay flag is set, that screen is drawn and the
 * shell returns early; otherwise the top bar, the banner, the current tab and the bottom bar are
 * stacked in one column. Tabs change from the bottom bar, from picking a symbol on the quotes
 * board, or from picking a chart level.
 */
package com.sellatia.trader.ui.mt5

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.R
import com.sellatia.trader.brand.Branding
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.ProfileScreen
import com.sellatia.trader.ui.interFamily
import com.sellatia.trader.ui.client.ConnectActions
import com.sellatia.trader.ui.client.NotificationsScreen
import com.sellatia.trader.ui.client.SupportActions
import com.sellatia.trader.ui.client.SupportScreen

// When on, picking a level on the chart opens the order ticket pre-filled with that price.
private const val BROKER_ORDER_ROUTING = false

/**
 * Client shell: top bar, status banner, the selected tab's content and the bottom navigation.
 * Alerts, support and profile each replace the whole shell while open.
 */
@Composable
fun Mt5Shell(
    state: ClientState,
    onSelectSymbol: (String) -> Unit,
    onSelectTimeframe: (String) -> Unit,
    onEvaluateOrder: (side: String, volume: String, stop: String, target: String) -> Unit,
    onConfirmOrder: () -> Unit,
    onCancelOrder: () -> Unit,
    onClosePosition: (positionId: String) -> Unit,
    theme: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    onLogout: () -> Unit,
    onDismissMessage: () -> Unit,
    support: SupportActions,
    connect: ConnectActions,
    onLoadNotifications: () -> Unit,
    onMarkNotificationRead: (String) -> Unit,
    onMarkAllNotificationsRead: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // c is the mt5 palette; every color below comes from it.
    val c = mt5
    // This uses remember, not rememberSaveable, so the tab goes back to QUOTES if the activity is
    // recreated.
    var tab by remember { mutableStateOf(Mt5Tab.QUOTES) }
    // Back returns to the quotes tab first.
    BackHandler(enabled = tab != Mt5Tab.QUOTES) { tab = Mt5Tab.QUOTES }
    // The three overlay flags are checked in order below, so if several are set, alerts wins over
    // support and support wins over profile.
    var showProfile by remember { mutableStateOf(false) }
    var showSupport by remember { mutableStateOf(false) }
    var showAlerts  by remember { mutableStateOf(false) }
    // Levels picked from the chart, handed into the ticket as its pre-filled stop/take-profit.
    // Cleared when the selected symbol changes so they never leak onto a different pair.
    val selectedSymbol = state.selectedSymbol
    // Because selectedSymbol is the remember key, a new symbol creates fresh null state. For
    // example, a stop picked on EURUSD is gone once GBPUSD is selected.
    var pickedStop by remember(selectedSymbol) { mutableStateOf<String?>(null) }
    var pickedTarget by remember(selectedSymbol) { mutableStateOf<String?>(null) }

    // Alerts, support and profile each replace the whole shell.
    if (showAlerts) {
        // The back callback only clears the flag, so the next composition draws the full shell
        // again.
        NotificationsScreen(
            state, onLoadNotifications, onMarkNotificationRead,
            onMarkAllNotificationsRead, { showAlerts = false }, modifier,
        )
        // Every remember and BackHandler call comes before these early returns, so they run in the
        // same order on each composition and their state survives while an overlay is open.
        return
    }
    if (showSupport) {
        SupportScreen(state, support, { showSupport = false }, modifier)
        return
    }
    if (showProfile) {
        // The support callback clears showProfile and sets showSupport in one step, so leaving
        // support goes back to the shell, not to the profile.
        ProfileScreen(
            state, theme, onThemeChange, onLogout,
            { showProfile = false },
            { showProfile = false; showSupport = true },
            connect,
            modifier,
        )
        return
    }

    // The column is ordered top bar, banner, tab content, bottom bar; only the content box has a
    // weight.
    Column(modifier = modifier.fillMaxSize().background(c.ink)) {
        // Terminal header: workspace identity, user context, notifications — functional controls.
        Mt5TopBar(state, onOpenProfile = { showProfile = true }, onOpenAlerts = { showAlerts = true })
        // Banner rows: flat. Neutral confirmations stay quiet (accent); errors stay warm (negative).
        Mt5Banner(state, onDismiss = onDismissMessage)

        // weight(1f) gives the tab content all the height the header rows and the bottom bar leave
        // free, so the bottom bar stays pinned to the bottom.
        Box(modifier = Modifier.weight(1f)) {
            when (tab) {
                // A null selected symbol is passed as an empty string. Picking a row reports the
                // symbol to the caller first, then switches to the chart.
                Mt5Tab.QUOTES -> Mt5QuotesBoard(
                    rows = state.markets, selected = state.selectedSymbol.orEmpty(),
                    onSelect = { onSelectSymbol(it); tab = Mt5Tab.CHART },
                )
                // The candle note wins; the markets note is shown only when candlesUnavailable is
                // null. With BROKER_ORDER_ROUTING false, both pick handlers are null, so
                // pickedStop and pickedTarget stay null.
                Mt5Tab.CHART -> Mt5ChartScreen(
                    quote = state.selectedQuote, timeframe = state.chartTimeframe,
                    candles = state.candles,
                    unavailable = state.candlesUnavailable ?: state.marketsUnavailable,
                    positions = state.positionsOnSelectedSymbol,
                    onSelectTimeframe = onSelectTimeframe,
                    // Picking a level opens the order ticket with that price pre-filled.
                    onUseAsStop = if (BROKER_ORDER_ROUTING) {
                        { pickedStop = it; tab = Mt5Tab.ORDER }
                    } else null,
                    onUseAsTarget = if (BROKER_ORDER_ROUTING) {
                        { pickedTarget = it; tab = Mt5Tab.ORDER }
                    } else null,
                )
                // In this file the ORDER tab is set only by the chart pick handlers, and it has no
                // entry in the bottom bar. Review and confirm both dismiss the banner before
                // calling up, so an old status line does not sit beside the new result.
                Mt5Tab.ORDER -> Mt5OrderTicket(
                    quote = state.selectedQuote, ticket = state.ticket,
                    decision = state.ticketDecision, busy = state.busy,
                    onEvaluate = { side, vol, sl, tp ->
                        onDismissMessage() // a fresh review clears any prior confirmation line
                        onEvaluateOrder(side, vol, sl, tp)
                    },
                    onConfirm = { onDismissMessage(); onConfirmOrder() },
                    onCancel = onCancelOrder,
                    prefillStopLoss = pickedStop,
                    prefillTakeProfit = pickedTarget,
                )
                // Layout is the account line, a 1dp divider, an optional warning note, then the
                // positions list, which takes the remaining height.
                Mt5Tab.TRADE -> Column(modifier = Modifier.fillMaxSize()) {
                    Mt5AccountLine(state.accountState, state.account?.accountNumber)
                    Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))
                    // The note row exists only while accountUnavailable is non-null, so the list
                    // moves up when the account loads.
                    state.accountUnavailable?.let { note ->
                        Box(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                            Text(note, color = c.warning, fontSize = 13.sp)
                        }
                    }
                    // aiManagedIds passes the ids from kavixAiPositionIds so the list can tell
                    // those positions apart.
                    Mt5Positions(
                        state.openPositions,
                        onClosePosition,
                        modifier = Modifier.weight(1f),
                        kavixAiIds = state.kavixAiPositionIds,
                        balance = state.accountState?.balance,
                    )
                }
                // The history tab receives only the history list and no callbacks.
                Mt5Tab.HISTORY -> Mt5History(state.history)
            }
        }

        // The bar writes straight into tab; it never opens or closes an overlay.
        Mt5BottomBar(
            selected = tab,
            onSelect = { tab = it },
        )
    }
}

/**
 * Draws a header row with identity on the left, the alerts bell and the avatar on the right, and a
 * divider under it. The identity column has weight(1f), which pushes the two icon buttons to the
 * end.
 */
@Composable
private fun Mt5TopBar(state: ClientState, onOpenProfile: () -> Unit, onOpenAlerts: () -> Unit) {
    val c = mt5
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().background(c.header)
                .padding(start = 14.dp, top = 9.dp, end = 6.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Workspace identity → the signed-in account.
            Column(modifier = Modifier.weight(1f)) {
                // The app name and Branding.modeLabel sit side by side, 6dp apart.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.app_name), color = c.text, fontSize = 15.sp,
                        fontWeight = FontWeight.Black, letterSpacing = 0.5.sp,
                    )
                    Spacer(Modifier.size(6.dp))
                    Text(Branding.getModeLabel(), color = c.accent, fontSize = 12.sp, letterSpacing = 1.sp)
                }
                // A dash stands in when there is no signed-in user.
                Text(
                    text = state.user?.email ?: "—",
                    color = c.dim, fontSize = 12.5.sp, fontFamily = interFamily,
                    style = KavixType.tabular,
                )
            }
            // Notifications bell with an unread-count badge; hidden when notifications are unavailable.
            if (!state.notificationsUnavailable) {
                // When unread is zero, the bell is dim with no badge; any positive count tints it
                // with the accent and adds a badge.
                val unread = state.unreadNotifications
                Box(
                    modifier = Modifier.clickable(onClick = onOpenAlerts).padding(10.dp),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    Icon(
                        Icons.Filled.Notifications,
                        contentDescription = if (unread > 0) "$unread unread alerts" else "Alerts",
                        modifier = Modifier.size(22.dp),
                        tint = if (unread > 0) c.accent else c.dim,
                    )
                    // The badge is 14dp, so counts above 99 are capped: 7 shows "7", 150 shows
                    // "99+".
                    if (unread > 0) {
                        Box(
                            modifier = Modifier.size(14.dp).background(c.bear, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = if (unread > 99) "99+" else unread.toString(),
                                color = c.ink, fontSize = 12.sp, fontWeight = FontWeight.Black,
                            )
                        }
                    }
                }
            }
            // Profile avatar (first letter of the email) - opens the profile screen.
            val initial = state.user?.email?.firstOrNull()?.uppercase() ?: "K"
            // firstOrNull returns null for an empty email as well as a missing user, so both cases
            // show "K". A tap anywhere in the padded box opens the profile.
            Box(
                modifier = Modifier.clickable(onClick = onOpenProfile).padding(10.dp),
            ) {
                Box(
                    modifier = Modifier.size(26.dp).background(c.accentFill, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(initial, color = c.onAccentFill, fontSize = 14.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        // This 1dp box is the only line between the header and the rest of the screen.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule)) // single divider plane
    }
}

/** Full-width banner: an error or a normal status line; tapping dismisses it. */
@Composable
private fun Mt5Banner(state: ClientState, onDismiss: () -> Unit) {
    // The error wins over the message in both the color choice and the text, so when both are set,
    // only the error shows, on the bear color.
    val c = mt5
    // Neutral confirmations read as quiet workspace status (accent); errors stay warm (negative).
    val bg = when {
        // If neither field is set, the when returns from the composable and no banner is drawn.
        state.error != null -> c.bear
        state.message != null -> c.accentFill
        else -> return
    }
    Box(
        modifier = Modifier.fillMaxWidth().background(bg)
            .clickable(onClick = onDismiss)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // If either field is non-null, this text is non-empty. Tapping the banner calls onDismiss;
        // clearing the fields is left to the caller.
        Text(
            text = state.error ?: state.message.orEmpty(),
            color = c.onAccentFill, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Tabs are drawn in Mt5Tab.entries order, minus ORDER. Each gets weight(1f), so all the tabs are
 * equal width however many there are.
 */
@Composable
private fun Mt5BottomBar(selected: Mt5Tab, onSelect: (Mt5Tab) -> Unit) {
    // ONE bottom navigation: a full-width, evenly-spaced bar of flat tabs (no floating capsule, no
    // duplicate pill row, no decorative tile behind the icons). Active tab = accent icon + bold label.
    val c = mt5
    Column {
        // This divider sits above the bar, matching the one under the top bar.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))
        Row(
            modifier = Modifier.fillMaxWidth().background(c.header).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order tab is not shown in the bar.
            Mt5Tab.entries.filter { it != Mt5Tab.ORDER }.forEach { tab ->
                val active = tab == selected
                // The clickable comes before the padding, so the whole padded cell responds to
                // taps.
                Column(
                    modifier = Modifier.weight(1f).clickable(onClick = { onSelect(tab) }).padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label doubles as the icon's content description, and the same accent or
                    // dim tint marks the active tab on both the icon and the text.
                    Icon(
                        imageVector = tab.icon, contentDescription = tab.label, modifier = Modifier.size(19.dp),
                        tint = if (active) c.accent else c.dim,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        tab.label, color = if (active) c.accent else c.dim, fontSize = 13.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
