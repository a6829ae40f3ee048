/*
 * Maps period labels to a segmented control and reports the chosen period's number.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class CleanPortfolioPeriodSegmented(
    private val periods: List<Pair<String, Int>>,
    private val selected: String,
    private val onPeriod: (Int) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Segmented(periods.map { it.first }, selected, remember(onPeriod) {
            { label: String ->
                onPeriod(periods.first { it.first == label }.second)
            }
        })
    }
}
