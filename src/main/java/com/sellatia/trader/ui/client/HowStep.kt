package com.sellatia.trader.ui.client

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One how-to-use step; internal, so HowToUse.kt in this package can construct them.
 */
internal class HowStep(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
