/*
 * Stores one Mt5Shell call's arguments so the Compose runtime can replay that call with a new
 * Composer once its scope is invalidated. The state, theme, modifier and every callback, including
 * the channel-auth pair, are kept as they were passed. They go back to Mt5Shell in the same order,
 * so the replayed shell gets identical inputs rather than values read afresh at replay time.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.ui.client.ConnectActions
import com.sellatia.trader.ui.client.SupportActions

/** Restarts the shell composition with the captured arguments. */
class Mt5ShellLambda20(
    private val state: ClientState,
    private val onLanguage: (Any?) -> Unit,
    private val onSelectSymbol: (Any?) -> Unit,
    private val onPlaceOrder: (Any?, Any?, Any?, Any?) -> Unit,
    private val onRefresh: () -> Unit,
    private val onLogout: () -> Unit,
    private val onOverride: (Any?) -> Unit,
    private val theme: ThemePreference,
    private val onThemeChange: (ThemePreference) -> Unit,
    private val onEmergencyStop: () -> Unit,
    private val onDisconnect: () -> Unit,
    private val support: SupportActions,
    private val connect: ConnectActions,
    private val onClose: () -> Unit,
    private val onStartChannelAuth: (String) -> String?,
    private val onAwaitChannelGrant: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // The first changed word is ORed with 1 before updateChangedFlags, turning for example 4
        // into 5. The second word, changed1, covers the remaining parameters and is only run
        // through updateChangedFlags. The default mask is passed unchanged.
        Mt5Shell(
            this.state,
            this.onLanguage,
            this.onSelectSymbol,
            this.onPlaceOrder,
            this.onRefresh,
            this.onLogout,
            this.onOverride,
            this.theme,
            this.onThemeChange,
            this.onEmergencyStop,
            this.onDisconnect,
            this.support,
            this.connect,
            this.onClose,
            this.onStartChannelAuth,
            this.onAwaitChannelGrant,
            this.modifier,
            composer,
            updateChangedFlags(this.changed or 1),
            updateChangedFlags(this.changed1),
            this.default,
        )
    }
}
