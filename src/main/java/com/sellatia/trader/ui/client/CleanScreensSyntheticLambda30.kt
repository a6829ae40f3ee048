/*
 * Holds a ClientState, fifteen callbacks and three integers, and forwards them all to
 * cleanScreensLambda30 each time it is invoked as a (Composer?, Int) -> Unit function. The
 * composer and changed values come from the caller and go last. The stored values are fixed at
 * construction, so every invocation passes the same ones.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.ThemePreference

class CleanScreensSyntheticLambda30(
    val state: ClientState,
    val onAction1: () -> Unit,
    val onMarketModeSelected: (MarketModePreference) -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: () -> Unit,
    val onTextChanged: (String) -> Unit,
    val onAction11: () -> Unit,
    val onThemeSelected: (ThemePreference) -> Unit,
    val onAction12: () -> Unit,
    val flags: Int,
    val flags1: Int,
    val flags2: Int,
) : Function2<Composer?, Int, kotlin.Unit> {
  override operator fun invoke(composer: Composer?, changed: Int) {
    // Order must mirror cleanScreensLambda30's parameters: ten share the () -> Unit type, so
    // swapping two still compiles but wires the wrong action.
    cleanScreensLambda30(
      state,
      onAction1,
      onMarketModeSelected,
      onAction2,
      onAction3,
      onAction4,
      onAction5,
      onAction6,
      onAction7,
      onAction8,
      onAction9,
      onAction10,
      onTextChanged,
      onAction11,
      onThemeSelected,
      onAction12,
      flags,
      flags1,
      flags2,
      composer,
      changed,
    )
  }
}
