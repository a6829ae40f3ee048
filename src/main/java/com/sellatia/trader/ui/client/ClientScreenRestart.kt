/*
 * Captures the client screen's state, its action callbacks, the LiveHelpActions and three
 * integers, and replays them through restartClientScreen whenever it is invoked with a Composer
 * and an Int.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import com.sellatia.trader.ClientState

/** Restarts the client screen composable with its captured arguments. */
internal class ClientScreenRestart(
    private val state: ClientState,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
    private val onAction10: () -> Unit,
    private val onAction11: () -> Unit,
    private val onSelect: (Any) -> Unit,
    private val onAction13: () -> Unit,
    private val onChange: (Any) -> Unit,
    private val onAction15: () -> Unit,
    private val onAction16: () -> Unit,
    private val actions: LiveHelpActions,
    private val onAction18: () -> Unit,
    private val index: Int,
    private val count: Int,
    private val flags: Int,
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        // Arguments go by position, so this sequence must match restartClientScreen's parameter
        // list. Most callbacks share the type () -> Unit, so swapping two of them would still
        // compile but wire the wrong action. onSelect and onChange take Any.
        return com.sellatia.trader.ui.client.restartClientScreen(state, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onSelect, onAction13, onChange, onAction15, onAction16, actions, onAction18, index, count, flags, p1, p2)
    }
}
