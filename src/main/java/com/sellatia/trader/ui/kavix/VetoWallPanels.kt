/*
 * Ready-made veto wall panel bodies for the loading and empty states, written as composable
 * lambdas with a ColumnScope receiver so they run inside a Column's content. Their colors come
 * from K, so they follow the enclosing theme.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * As vals, each body is one shared lambda that callers pass straight into a content slot.
 */
object VetoWallPanels {

    // Panel content shown while the decision record is loading.
    internal val loadingPanelBody: @Composable ColumnScope.() -> Unit = {
        KBody(
            "Reading the decision record\u2026",
            12,
            K.inkMuted,
        )
    }

    // Panel content shown when the wall has no decisions yet.
    internal val emptyPanelBody: @Composable ColumnScope.() -> Unit = {
        KBody(
            "Nothing has been decided on this account yet.",
            13,
            weight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(KDim.gapS))
        KBody(
            "The wall fills as the engine evaluates trades. It is empty because there is nothing to show, not because it failed to load.",
            12,
            K.inkFaint,
        )
    }
}
