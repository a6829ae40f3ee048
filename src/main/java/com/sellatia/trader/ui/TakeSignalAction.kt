/*
 * Adapts a TraderViewModel into a (String) -> Unit callback that forwards each signal id to
 * takeSignal.
 */
package com.sellatia.trader.ui

import com.sellatia.trader.TraderViewModel

private class TakeSignalAction(private val viewModel: TraderViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.takeSignal(id);
    }
}
