/*
 * Wraps a TraderViewModel so that invoking with a Boolean passes it unchanged to setAutoTrade.
 */
package com.sellatia.trader.ui

import com.sellatia.trader.TraderViewModel

private class SetAutoTradeAction(private val viewModel: TraderViewModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        viewModel.setAutoTrade(on);
    }
}
