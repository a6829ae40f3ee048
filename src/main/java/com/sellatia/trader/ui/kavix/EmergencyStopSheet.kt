/*
 * Renders a confirm-or-cancel emergency stop dialog that holds no state of its own and reports the
 * user's choice only through its two callbacks. The open-positions flag picks which warning text
 * and colour appear. Either the backdrop or the Cancel row dismisses it.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen overlay asking the user to confirm an emergency stop of KAVIX. Positions already
 * open at the broker are not closed by the app; the text tells the user to close them manually.
 * Tapping the dimmed background dismisses the overlay.
 */
@Composable
fun EmergencyStopSheet(
    hasOpenPositions: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The backdrop fills the screen and is itself clickable, so any tap that reaches it outside
    // the card calls onDismiss.
    Box(
        Modifier
            .fillMaxSize()
            .background(K.ground.copy(alpha = 0.93f))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // The horizontal padding comes before background, leaving a strip of backdrop on each
        // side, while the 20.dp padding comes after and sits inside the raised card. The empty tap
        // detector consumes taps on the card so they do not fall through to the backdrop and
        // dismiss it.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .background(K.raised)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(20.dp),
        ) {
            KChip("EMERGENCY STOP", K.bear, K.bearWash, dot = true)
            Spacer(Modifier.height(13.dp))
            Text("Stop KAVIX now?", color = K.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(9.dp))
            KBody("KAVIX will immediately stop analysing and will not open anything new.", 13, K.inkMuted)
            Spacer(Modifier.height(7.dp))
            // When hasOpenPositions is true, the manual-close instruction appears in the warn
            // colour; when it is false, a muted note says nothing is open.
            KBody(
                if (hasOpenPositions)
                    "Positions already open at your broker stay open. This app has no live execution adapter, so it cannot close them for you — close them in your MetaTrader terminal."
                else "You have no open positions at your broker.",
                13,
                color = if (hasOpenPositions) K.warn else K.inkMuted,
            )
            Spacer(Modifier.height(18.dp))
            // Only onConfirm is called here, not onDismiss, so hiding the overlay after a confirm
            // depends on whoever handles onConfirm.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(K.bear)
                    .clickable { onConfirm() }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "STOP KAVIX",
                    color = K.ground,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp,
                )
            }
            Spacer(Modifier.height(9.dp))
            // Cancel uses the same onDismiss as a backdrop tap, so both exits behave alike.
            Box(
                Modifier.fillMaxWidth().clickable { onDismiss() }.padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Cancel", color = K.inkMuted, fontSize = 13.sp) }
        }
    }
}
