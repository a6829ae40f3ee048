/*
 * Stores one fixed set of VoiceTradeCall arguments as a (Composer, Int) function, so the same call
 * can be replayed against any Composer supplied.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Re-invokes VoiceTradeCall with its captured arguments when the composition restarts.
internal class VoiceTradeCallContentLambda(private val text: String, private val textColor: Long, private val modifier: Modifier, private val backgroundColor: Long, private val onClick: () -> Unit, private val changed: Int, private val defaults: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // The incoming Int is not forwarded; the changed and defaults values captured at
        // construction are passed on every invocation, and only the composer varies.
        VoiceTradeCall(text, textColor, modifier, backgroundColor, onClick, composer, changed, defaults)
    }
}
