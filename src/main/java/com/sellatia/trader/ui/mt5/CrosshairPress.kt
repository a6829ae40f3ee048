package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Shows the crosshair at the pressed point while the press is down and
 * clears it once the press ends.
 */
suspend fun PressGestureScope.awaitCrosshairPress(crosshair: MutableState<Offset?>, point: Offset) {
    crosshair.value = point
    // Returns false when the press is cancelled rather than released. The result is ignored, so
    // both cases clear the crosshair.
    tryAwaitRelease()
    crosshair.value = null
}
