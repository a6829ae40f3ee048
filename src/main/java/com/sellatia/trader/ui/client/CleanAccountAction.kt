/*
 * Shows one full-width Account-tab button that calls onLogout: guests get a log-in prompt,
 * signed-in users a destructive sign-out.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState

/** Log-in / sign-out action for the Account tab. */
@Composable
internal fun ColumnScope.CleanAccountAction(state: ClientState, onLogout: () -> Unit) {
    if (state.isGuest) WideButton("Log in to your account", onLogout)
    else WideButton("Sign out", onLogout, destructive = true)
}
