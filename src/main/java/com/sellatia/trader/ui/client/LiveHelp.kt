/*
 * Builds the Compose pieces through which a user reaches live help, plus a helper that launches a
 * URL. The sheet and the card render from a LiveHelpActions holder and an unread count, and each
 * tappable entry only invokes a callback from that holder, so navigation stays with the host. In
 * the sheet, every entry calls onDismiss before its action, while the card calls the actions
 * directly. When onCall is null, both the sheet and the card send the call entry to onSignIn.
 * openInChrome first tries a view intent pinned to the Chrome package, then falls back to an
 * unpinned one, and swallows any exception from either attempt.
 */
package com.sellatia.trader.ui.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBlue
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxFieldLine
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/**
 * Tint for the WhatsApp icon in both the sheet row and the card button; in the row it also colours
 * the icon's disc at 14% alpha.
 */
private val WhatsAppGreen = Color(0xFF25CF66)

/*
 * LiveHelp — the shared "talk to KAVIX" affordances: a bottom-sheet picker,
 * a compact card, a terminal link row, plus the open-in-Chrome helper. All
 * callbacks come from the host via LiveHelpActions. */

/** Bottom-sheet: pick a live-help channel. Every choice closes the sheet first. */
@Composable
fun LiveHelpSheet(
    actions: LiveHelpActions,
    unread: Int,
    onDismiss: () -> Unit,
) {
    // Entries go into KavixSheet's content slot in the order written: heading, blurb, AI chat,
    // team chat, call, WhatsApp.
    KavixSheet(onDismiss = onDismiss) {
        Text("KAVIX Live · chat & call", color = fxText, fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.tight)
        Text(
            "KAVIX AI answers at once, 24/7. The KAVIX team replies in the same chat.",
            color = fxMuted, fontSize = 14.sp, lineHeight = 19.sp,
        )
        LiveHelpRow(
            icon = Icons.Outlined.SmartToy, tint = fxAccent,
            title = "Chat with KAVIX AI",
            sub = "Instant answers from your own account · 24/7",
            onClick = { onDismiss(); actions.onAiChat() },
        )
        // Only the team row receives the unread count; LiveHelpRow draws a badge only when that
        // count is above zero.
        LiveHelpRow(
            icon = Icons.Outlined.HeadsetMic, tint = fxBlue,
            title = "Chat with the KAVIX team",
            sub = "A person replies here · you get a notice",
            badge = unread,
            onClick = { onDismiss(); actions.onTeamChat() },
        )
        // Copying the nullable handler into a local val lets the compiler smart-cast it, so the
        // null check in the title and the call in onClick both use this one value.
        val call = actions.onCall
        LiveHelpRow(
            icon = Icons.Outlined.Call, tint = fxAccent,
            title = if (call != null) "Call KAVIX AI" else "Sign in to call KAVIX AI",
            sub = "Live voice call · ask anything · a trade only after your yes",
            // Without a call handler the row leads to sign-in instead.
            onClick = {
                onDismiss()
                if (call != null) call() else actions.onSignIn()
            },
        )
        // Setting external to true only adds the trailing open-in-new icon; the tap still just
        // calls onWhatsApp, which decides how WhatsApp is opened.
        LiveHelpRow(
            icon = Icons.AutoMirrored.Outlined.Chat, tint = WhatsAppGreen,
            title = "WhatsApp KAVIX support",
            sub = "+91 55555 01234 · chat or call on WhatsApp",
            external = true,
            onClick = { onDismiss(); actions.onWhatsApp() },
        )
    }
}

/**
 * One sheet entry has a tinted icon disc, a title over a subtitle, then an optional badge and link
 * icon. pressable comes before border and padding, so the tap target covers the whole padded row.
 */
@Composable
private fun LiveHelpRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    sub: String,
    badge: Int = 0,
    external: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier.fillMaxWidth().pressable(shape, onClick = onClick)
            .border(1.dp, fxBorder, shape).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon's content description is null because the title text already describes the row.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(21.dp), tint) }
        // With weight(1f), the text column takes all width left after the disc, badge and link
        // icon, so a long subtitle wraps instead of pushing those off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = fxText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        if (badge > 0) UnreadBadge(badge)
        // Unlike the leading icon, this trailing icon carries a content description, telling
        // screen-reader users that the row leaves the app.
        if (external) Icon(Icons.AutoMirrored.Outlined.OpenInNew, "Opens WhatsApp",
            Modifier.size(16.dp), fxMuted)
    }
}

/**
 * A circular 22dp badge with the count in white, used by both the sheet row and the card header.
 */
@Composable
private fun UnreadBadge(count: Int) {
    Box(
        Modifier.size(22.dp).clip(CircleShape).background(fxBear),
        contentAlignment = Alignment.Center,
    ) {
        // Caps the text at two characters so it fits the circle: 5 shows "5", and 12 shows "9+".
        // Callers show the badge only for counts above zero, so zero and negative values never
        // reach here.
        Text(
            if (count > 9) "9+" else count.toString(),
            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** Glass card with the three live-help buttons. */
@Composable
fun LiveHelpCard(
    actions: LiveHelpActions,
    unread: Int,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its constraints apply before the card's full width,
    // glass background and inner padding.
    Column(
        modifier = modifier.fillMaxWidth().glass(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(fxAccent))
            Text(
                "KAVIX Live · chat & call", Modifier.weight(1f), color = fxText,
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            // The card has no team-chat button, so the unread count appears in the header row
            // instead.
            if (unread > 0) UnreadBadge(unread)
        }
        Text(
            "KAVIX AI answers at once, 24/7. The KAVIX team replies in the same chat.",
            color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LiveHelpButton(
                icon = Icons.Outlined.SmartToy, label = "Chat", tint = fxAccent,
                modifier = Modifier.weight(1f), onClick = actions.onAiChat,
            )
            // The ?: operator picks the handler when this composes, so the button receives onCall
            // itself or onSignIn itself rather than a wrapper that checks on each tap.
            LiveHelpButton(
                icon = Icons.Outlined.Call, label = "Call", tint = fxAccent,
                modifier = Modifier.weight(1f),
                // Without a call handler the button leads to sign-in instead.
                onClick = actions.onCall ?: actions.onSignIn,
            )
            LiveHelpButton(
                icon = Icons.AutoMirrored.Outlined.Chat, label = "WhatsApp",
                tint = WhatsAppGreen,
                modifier = Modifier.weight(1f), onClick = actions.onWhatsApp,
            )
        }
    }
}

/**
 * Every button has a fixed 46dp height, so the three line up. The label is held to one line with
 * an ellipsis because each button gets only a third of the card's width.
 */
@Composable
private fun LiveHelpButton(
    icon: ImageVector,
    label: String,
    tint: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier.height(46.dp)
            .pressable(shape, onClick = onClick)
            .border(1.dp, fxFieldLine, shape).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint)
        Text(
            label, color = fxText, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Tappable row that opens the KAVIX Terminal through the host's [onOpen]. */
@Composable
fun TerminalLinkRow(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Uses the same shape, border and padding as LiveHelpRow, so it matches the sheet rows, but
    // has a rounded-square icon tile and a trailing "Open" label.
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = modifier.fillMaxWidth().pressable(shape, onClick = onOpen)
            .border(1.dp, fxBorder, shape).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                .background(fxAccent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.CandlestickChart, null, Modifier.size(20.dp), fxAccent) }
        Column(Modifier.weight(1f)) {
            Text("KAVIX Terminal", color = fxText, fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold)
            Text(
                "Free cloud demo · watch how KAVIX trades · same login",
                color = fxMuted, fontSize = 12.sp, lineHeight = 16.sp,
            )
        }
        // The "Open" label is only a visual cue; the click comes from pressable on the outer Row,
        // so a tap anywhere on the row calls onOpen.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Open", color = fxAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(14.dp), fxAccent)
        }
    }
}

/** Open an external URL in Google Chrome when possible, else hand it to
 *  the default handler. Failures are ignored. */
fun openInChrome(context: Context, url: String) {
    // Uri.parse does not validate the string, so a malformed url only shows up as a failure from
    // startActivity, which the catches below absorb.
    val uri = Uri.parse(url)
    try {
        // setPackage limits resolution to Chrome. If Chrome is missing or disabled, startActivity
        // throws, and control moves to the fallback below.
        context.startActivity(viewIntent(uri).setPackage("com.android.chrome"))
    } catch (_: Throwable) {
        try {
            // A fresh intent with no package, so the system may resolve any activity that can view
            // this URI. Because the catch takes Throwable, any exception from the first attempt
            // leads here.
            context.startActivity(viewIntent(uri))
        } catch (_: Throwable) {
            // Nothing can open the URL.
        }
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets openInChrome work with a non-Activity context, such as the
 * application context; without it, startActivity from such a context throws.
 */
private fun viewIntent(uri: Uri): Intent =
    Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
