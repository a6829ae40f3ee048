/*
 * Renders an account-status header as a row with a circular initial avatar beside a label and two
 * fact lines. Every value is read from the nullable user in ClientState. Each fact shows
 * "Unavailable" when there is no user, so the layout keeps the same shape whether or not an
 * account is loaded.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxMuted

/**
 * The ColumnScope receiver means this can only be called from inside a Column, and it adds its row
 * there.
 */
@Composable
fun ColumnScope.PremiumProfileTabContent(state: ClientState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(54.dp)
                .background(fxAccent.copy(alpha = 0.12f), CircleShape)
                .border(1.dp, fxAccent, CircleShape)
        ) {
            // Avatar shows the first letter of the e-mail, or "K" when there is none
            val initial = state.user?.email?.firstOrNull()?.toString()?.uppercase() ?: "K"
            Text(initial, color = fxAccent, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, letterSpacing = KavixType.tight)
        }
        // weight(1f) gives this column all the row width left after the 54 dp avatar and the 14 dp
        // gap.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("Account status", color = fxMuted, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            PremiumFact("Identity", state.user?.status ?: "Unavailable")
            // A user with emailVerified false shows "Action required", while a null user shows
            // "Unavailable".
            PremiumFact("Email verification", state.user?.let { if (it.emailVerified) "Confirmed" else "Action required" } ?: "Unavailable")
        }
    }
}
