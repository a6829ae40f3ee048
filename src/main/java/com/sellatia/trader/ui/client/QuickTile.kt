package com.sellatia.trader.ui.client

import androidx.compose.ui.graphics.vector.ImageVector
import com.sellatia.trader.core.UserGuide

// Quick-action tile with an icon, label and click action; `mark` optionally
// ties it to a user-guide mark.
internal data class QuickTile(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
    val mark: UserGuide.Mark? = null
)
