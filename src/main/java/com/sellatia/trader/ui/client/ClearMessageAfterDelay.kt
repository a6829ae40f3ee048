/*
 * Waits 4,500 ms, then calls onClearMessage; if the calling coroutine is cancelled during the
 * delay, the callback never runs.
 */
package com.sellatia.trader.ui.client

import kotlinx.coroutines.delay

internal suspend fun clearMessageAfterDelay(onClearMessage: () -> Unit) {
    delay(4500)
    onClearMessage()
}
