/*
 * Wraps a PhaseAViewModel as a no-argument callback that triggers refresh on each call.
 */
package com.sellatia.trader.ui

import com.sellatia.trader.PhaseAViewModel

private class PhaseARefresh(private val viewModel: PhaseAViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh();
    }
}
