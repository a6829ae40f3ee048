/*
 * Builds the demo-history button slot for the Performance page.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AccountView

internal fun WebPerformanceDemoSlot(
    state: ClientState,
    onSelectView: (AccountView) -> Unit,
): @Composable () -> Unit = {
    if (state.demo != null) {
        // Drawn only while state.demo is non-null. The captured state is the one passed in, so a
        // new slot is needed to reflect a later state.
        WebButton(
            label = "Show demo history",
            primary = true,
            onClick = { onSelectView(AccountView.DEMO) },
        )
    }
}
