/*
 * Adapts a TraderViewModel into a (Long) -> Unit callback that forwards each position id to
 * closePosition.
 */
package com.sellatia.trader.ui

import com.sellatia.trader.TraderViewModel

private class ClosePositionAction(private val viewModel: TraderViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.closePosition(id);
    }
}
