package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These three are internal for reuse in the module. The remaining colours are private to this
 * file.
 */
internal val CallGreen = Color(0xFF00C85A)
internal val CallInk = Color(0xFFE8EDF5)
internal val CallMuted = Color(0xFF8A93A6)
private val CallCard = Color(0xFF0F141B)
private val CallRed = Color(0xFFFF4D5E)
private val CallAmber = Color(0xFFF5B300)

// ── The request-a-code card for real accounts ───────────────────────────────

// Builds the code-entry card: a send button until a code has been sent, then a
// digits-only code field with a verify button, plus an optional error line.
@Composable
private fun CodeCard(
    sentTo: String?,
    error: String?,
    grantMinutes: Int,
    hi: Boolean,
    onSend: () -> Unit,
    onVerify: (String) -> Unit,
) {
    // The typed code lives only as long as this card stays in composition. It starts empty again
    // if the card is removed and recreated.
    val code = remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(CallCard, RoundedCornerShape(16.dp))
            .border(1.dp, CallAmber.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        // hi selects the romanised Hindi copy. Otherwise the English copy is shown.
        Text(
            if (hi) "Real account pe manual voice trade ke liye code chahiye"
            else "Manual voice trading on your REAL account needs a code",
            color = CallInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            if (hi) {
                "Code aapke ZENTRA e-mail pe aayega, $grantMinutes minute tak manual trading khuli rahegi. " +
                    "Analysis aur live update bina code ke chalte hain; Autopilot apna kaam karta rahega."
            } else {
                "We e-mail a code to your ZENTRA address; manual trading stays open for $grantMinutes minutes. " +
                    "Analysis and live updates work without it, and Autopilot keeps running."
            },
            color = CallMuted, fontSize = 12.sp, lineHeight = 16.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        // A null sentTo means no code has been sent yet. Any non-null value, even an empty one,
        // switches to the entry row and is shown in the placeholder.
        if (sentTo == null) {
            CallButton(
                label = if (hi) "Code bhejo" else "Send code",
                bg = CallAmber, ink = Color(0xFF1A1200),
                onClick = onSend,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keeps only digits and caps the length at six, so pasting "12-34 567" leaves
                // "123456". NumberPassword gives a numeric keyboard and masks the digits.
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                    placeholder = { Text("6-digit code · $sentTo", fontSize = 12.sp) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.weight(1f),
                )
                // Passes whatever the field holds, which can be empty or shorter than six digits.
                // No length check happens here.
                CallButton(
                    label = if (hi) "Check" else "Verify",
                    bg = CallGreen, ink = Color(0xFF04120C),
                    onClick = { onVerify(code.value) },
                    modifier = Modifier.width(96.dp),
                )
            }
        }
        // The error line shows under either state, both before and after a code is sent.
        error?.let {
            Text(it, color = CallRed, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
