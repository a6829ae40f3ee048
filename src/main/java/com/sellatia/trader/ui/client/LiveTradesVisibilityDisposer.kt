/*
 * Calls onVisible(false) when its DisposableEffect leaves composition or restarts on a key change.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.DisposableEffectResult

internal class LiveTradesVisibilityDisposer(
    private val onVisible: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onVisible(false)
    }
}
