/*
 * Forwards exactly as PhaseARefresh does: each invocation calls refresh on the PhaseAViewModel.
 */
package com.sellatia.trader.ui

import com.sellatia.trader.PhaseAViewModel

private class PhaseARefreshAgain(private val viewModel: PhaseAViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh();
    }
}
