/*
 * Holds a ClientState, a ThemePreference, twenty callbacks and four integers, and forwards them
 * all to cleanScreensLambda41 each time it is invoked as a (Composer?, Int) -> Unit function. The
 * composer and changed values the caller supplies are appended after the stored ones. Every
 * property is a val set once by the constructor, so repeated invocations pass identical values;
 * the four integers are passed on unchanged.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.ThemePreference

class CleanScreensSyntheticLambda41(
    val state: ClientState,
    val themePreference: ThemePreference,
    val onThemeSelected: (ThemePreference) -> Unit,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: () -> Unit,
    val onAction11: () -> Unit,
    val onAction12: () -> Unit,
    val onAction13: () -> Unit,
    val onAction14: () -> Unit,
    val onAction15: () -> Unit,
    val onAction16: () -> Unit,
    val onAction17: () -> Unit,
    val onAction18: () -> Unit,
    val onAction19: () -> Unit,
    val flags: Int,
    val flags1: Int,
    val flags2: Int,
    val flags3: Int,
) : Function2<Composer?, Int, kotlin.Unit> {
  override operator fun invoke(composer: Composer?, changed: Int) {
    // Nineteen arguments share the () -> Unit type, so this order must match
    // cleanScreensLambda41's signature exactly; a misordered pair compiles silently and triggers
    // the wrong action.
    cleanScreensLambda41(
      state,
      themePreference,
      onThemeSelected,
      onAction1,
      onAction2,
      onAction3,
      onAction4,
      onAction5,
      onAction6,
      onAction7,
      onAction8,
      onAction9,
      onAction10,
      onAction11,
      onAction12,
      onAction13,
      onAction14,
      onAction15,
      onAction16,
      onAction17,
      onAction18,
      onAction19,
      flags,
      flags1,
      flags2,
      flags3,
      composer,
      changed,
    )
  }
}
