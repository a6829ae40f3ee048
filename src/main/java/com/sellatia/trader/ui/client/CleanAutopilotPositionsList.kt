package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.data.BrokerPositionPreview

/** The divider-separated rows as one composable, so [InsetGroup] receives a single content
 *  lambda. */
internal class CleanAutopilotPositionsList(
    private val positions: List<BrokerPositionPreview>,
    private val figures: Figures,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(group: ColumnScope) {
        // A rule goes only between rows: three positions give two rules, one position gives none.
        positions.forEachIndexed { i, p ->
            if (i > 0) Rule()
            PositionRow(p, figures.currency)
        }
    }
}
