package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.sellatia.trader.ClientState

/** Profile section — the profile rows inside one inset group. */
@Composable
fun ColumnScope.ProfileSection(
    onOpenProfile: () -> Unit,
    initials: String,
    email: String,
    state: ClientState,
) {
    // All profile rows sit inside a single InsetGroup; this section adds only that grouping.
    InsetGroup { ProfileInset(onOpenProfile, initials, email, state) }
}
