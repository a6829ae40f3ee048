/*
 * Builds a fixed list of four quick tiles and hands it to QuickTiles for display. Each tile pairs
 * an outlined icon and a label with one of the four callbacks and a UserGuide.Mark.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable

import com.sellatia.trader.core.UserGuide

/** Four jumps to the deeper screens. */
@Composable
fun ColumnScope.QuickActionsSection(
    onOpenPlans: () -> Unit,
    onOpenPackages: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenGuide: () -> Unit,
) {
    // List order sets the tile order: Plans, Packages, Ask AI, Guide. The mark names don't always
    // match the labels: Packages uses RISK_PACKAGES and Ask AI uses SUPPORT.
    QuickTiles(
        listOf(
            QuickTile(Icons.Outlined.Bolt, "Plans", onOpenPlans, UserGuide.Mark.PLANS),
            QuickTile(Icons.Outlined.Tune, "Packages", onOpenPackages, UserGuide.Mark.RISK_PACKAGES),
            QuickTile(Icons.Outlined.SmartToy, "Ask AI", onOpenChat, UserGuide.Mark.SUPPORT),
            QuickTile(Icons.Outlined.School, "Guide", onOpenGuide, UserGuide.Mark.GUIDE)
        )
    )
}
