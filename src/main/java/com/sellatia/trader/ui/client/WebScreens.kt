package com.sellatia.trader.ui.client

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.delay

/** Presses on the equity curve update the hovered point. */
private suspend fun PointerInputScope.equityCurveTaps(
    gutter: Float,
    width: Float,
    n: Int,
    hover: MutableState<Int?>,
) {
    detectTapGestures(onPress = equityTapHandler(gutter, width, n, hover))
}

/** Loads the Record card, then reloads it every minute until cancelled. */
private suspend fun webHomeRecordLoop(onLoadRecord: () -> Unit) {
    while (true) {
        // This runs before the first wait, so the card loads at once.
        onLoadRecord()
        // 60 * 1000 = 60,000 ms. Cancellation ends the loop at this delay.
        delay(60 * 1000L)
    }
}
