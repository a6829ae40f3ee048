/*
 * Shows the equity value in the shared figures card under the label "Equity".
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composable

/** The equity figures card. */
@Composable fun CleanHomeEquityFigures(figures: Figures) {
    FiguresCard(figures, "Equity", figures.equity)
}
