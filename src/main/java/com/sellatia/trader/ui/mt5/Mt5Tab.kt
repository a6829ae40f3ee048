/*
 * Lists the terminal's tabs as enum entries, each with a display label and a Material icon vector.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets ordinal and entries order, so QUOTES comes first and HISTORY last.
 */
enum class Mt5Tab(val label: String, val icon: ImageVector) {
    QUOTES("Quotes", Icons.AutoMirrored.Filled.ViewList),
    CHART("Chart", Icons.AutoMirrored.Filled.ShowChart),
    ORDER("Order", Icons.Filled.AddCircleOutline),
    TRADE("Trade", Icons.Filled.SwapVert),
    HISTORY("History", Icons.Filled.History),
}
