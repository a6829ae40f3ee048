package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Not-connected state: the HERO ──────────────────────────────────────────

// Label, headline, explanation and connect button shown while no account is linked.
@Composable
private fun NotConnectedHero(onConnect: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        KLabel("Your account", K.inkFaint)
        Spacer(Modifier.height(6.dp))
        // The 34sp line height gives the 28sp bold headline 6sp of extra leading, so it stays
        // legible if it wraps on a narrow screen.
        Text(
            "Not connected yet",
            color = K.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            lineHeight = 34.sp,
        )
        Spacer(Modifier.height(8.dp))
        KBody(
            "KAVIX reads prices and balances from your own MetaTrader terminal. " +
                "Your password stays in MetaTrader — it is never typed into this app.",
            14,
            K.inkMuted,
        )
        Spacer(Modifier.height(KDim.gapL))
        // Each tap calls onConnect. The caller decides how the account gets linked.
        KButton("Connect my account", onClick = { onConnect() })
    }
}
