/*
 * Draws a 36 dp circular, bordered button with a centred 20 dp bell and passes taps to the
 * caller's onOpenAlerts callback. Only the unread count is read from ClientState, so that count
 * alone decides whether the accent dot is drawn over the bell.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxText

/** A round bell button; a small accent dot marks unread notifications. */
@Composable fun CleanHomeAlertsIcon(st: ClientState, onOpenAlerts: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the tap feedback stay
    // inside the circle; the border takes its own CircleShape.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(fxSurface)
            .border(0.5.dp, fxBorder, CircleShape)
            .clickable { onOpenAlerts() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.Notifications,
            contentDescription = "Notifications",
            modifier = Modifier.size(20.dp),
            tint = fxText,
        )
        // A zero or negative count hides the dot; the dot shows only that unread items exist, not
        // how many.
        if (st.unreadNotifications > 0) {
            // Padding of 7 dp from the top-right corner puts this 7 dp dot 7 to 14 dp in from the
            // top and right edges, overlapping the upper right corner of the centred bell.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(fxAccent),
            )
        }
    }
}
