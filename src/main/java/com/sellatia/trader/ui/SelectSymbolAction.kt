/*
 * Adapts a PhaseAViewModel into a (String) -> Unit callback that passes each symbol to
 * selectSymbol.
 */
package com.sellatia.trader.ui

import com.sellatia.trader.PhaseAViewModel

private class SelectSymbolAction(private val viewModel: PhaseAViewModel) : (String) -> Unit {
    override fun invoke(sym: String) {
        viewModel.selectSymbol(sym);
    }
}
