package com.sellatia.trader.ui.client

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code here can construct these steps.
 */
internal class HowStep(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
