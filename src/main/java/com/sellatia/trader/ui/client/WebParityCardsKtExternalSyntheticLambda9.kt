/*
 * Turns a two-argument function call into a call of invokeWebParityCards, passing the stored
 * state, four callbacks, modifier and both integer flags unchanged.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.sellatia.trader.ClientState

// Recompose callback: re-invokes the card composable with the captured arguments.
class WebParityCardsKtExternalSyntheticLambda9(
    val state: ClientState,
    val primaryAction: () -> Unit,
    val onSelect: (Any?) -> Unit,
    val secondaryAction: () -> Unit,
    val tertiaryAction: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Both arguments arrive untyped, so a composer that is not a Composer, or a force value that
     * is not an Int, throws ClassCastException.
     */
    override fun invoke(composer: Any?, force: Any?): Any? = invokeWebParityCards(
        state,
        primaryAction,
        onSelect,
        secondaryAction,
        tertiaryAction,
        modifier,
        changed, defaults,
        composer as Composer,
        force as Int
    )
}
