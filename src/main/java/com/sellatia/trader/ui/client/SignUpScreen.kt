/*
 * Runs sign-up in two stages, with the step in SignUpState choosing which one is shown. The
 * details stage collects name, e-mail and mobile and sends them through onRequestCode. The code
 * stage takes the e-mailed code for onVerify and counts down until a resend is allowed. Typed
 * values stay in local state until a button hands them to SignUpActions.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sellatia.trader.SignUpState
import com.sellatia.trader.SignUpStep
import com.sellatia.trader.ui.fxAccent
import kotlinx.coroutines.delay

/** Self-registration: name, e-mail and mobile, then the e-mailed code. */
@Composable
fun SignUpSheet(state: SignUpState, actions: SignUpActions) {
    // In the code stage, back returns to editing the details instead of dismissing the sheet.
    BackHandler(onBack = if (state.step == SignUpStep.CODE_SENT) actions.onEditDetails else actions.onDismiss)
    // The fields are seeded from the state once and not keyed to it, so later changes to the
    // state's values do not overwrite what the user typed.
    var name by remember { mutableStateOf(state.fullName) }
    var email by remember { mutableStateOf(state.email) }
    var mobile by remember { mutableStateOf(state.mobile) }
    var code by remember { mutableStateOf("") }
    // Ticks once a second while the resend cooldown runs.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever the resend time changes, and its loop ends once the clock
    // reaches that time.
    LaunchedEffect(state.resendAvailableAt) {
        while (now < state.resendAvailableAt) { delay(1_000); now = System.currentTimeMillis() }
    }
    Column(webGround(Modifier.fillMaxSize()).statusBarsPadding()) {
        WebBackRow("Create your account", actions.onDismiss)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StatusLine(state.error, error = true)
            StatusLine(state.message, color = fxAccent)
            // Any step other than DETAILS shows the code entry.
            if (state.step == SignUpStep.DETAILS) {
                WebHeading("Sign up", "Your name, e-mail and mobile. We e-mail you a code to confirm it is you.")
                LabeledField("Full name", name, { name = it }, enabled = !state.busy)
                LabeledField("E-mail", email, { email = it }, keyboard = KeyboardType.Email, enabled = !state.busy)
                LabeledField("Mobile (+CC number)", mobile, { mobile = it }, keyboard = KeyboardType.Phone, enabled = !state.busy)
                // While busy, the button only changes its label; taps do not send again.
                WebButton(if (state.busy) "Sending…" else "Send code", true, { if (!state.busy) actions.onRequestCode(name, email, mobile) })
            } else {
                WebHeading("Enter your code", "We sent a 6-digit code to ${state.email}.")
                // Input is reduced to digits and cut to six, so "12a34567" becomes "123456".
                LabeledField("6-digit code", code, { code = it.filter(Char::isDigit).take(6) }, keyboard = KeyboardType.NumberPassword, enabled = !state.busy)
                WebButton(if (state.busy) "Checking…" else "Verify", true, { if (!state.busy) actions.onVerify(code) })
                // The remaining milliseconds are rounded up to whole seconds: 1500 ms gives 2 s, 1
                // ms gives 1 s, and none or fewer gives 0, which shows the plain label.
                val wait = (state.resendAvailableAt - now + 999) / 1000
                WebButton(if (wait > 0) "Resend code in $wait s" else "Resend code", false, actions.onResend)
                WebButton("Edit details", false, actions.onEditDetails)
            }
            // The sign-in link is shown in both stages.
            WebButton("I have an account · Sign in", false, actions.onLogin)
        }
    }
}
