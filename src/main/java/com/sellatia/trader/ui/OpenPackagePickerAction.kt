/*
 * Adapts a TraderViewModel into a no-argument callback that calls openPackagePicker each time it
 * is invoked.
 */
package com.sellatia.trader.ui

import com.sellatia.trader.TraderViewModel

private class OpenPackagePickerAction(private val viewModel: TraderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openPackagePicker();
    }
}
