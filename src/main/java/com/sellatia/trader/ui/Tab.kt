/*
 * Pairs each navigation destination with the label text and vector icon drawn for it. Declaration
 * order sets each entry's ordinal and its position in entries.
 */
package com.sellatia.trader.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation — 5 tabs. */
internal enum class Tab(val label: String, val icon: ImageVector) {
  HOME("Home", Icons.Filled.Home),
  /**
   * Labelled "Quotes" although the constant is MARKETS. The auto-mirrored chart icon flips
   * horizontally in right-to-left layouts.
   */
  MARKETS("Quotes", Icons.AutoMirrored.Filled.ShowChart),
  TRADE("Trade", Icons.Filled.Bolt),
  AI("AI", Icons.Filled.SmartToy),
  PORTFOLIO("Portfolio", Icons.Filled.AccountBalanceWallet),
}
