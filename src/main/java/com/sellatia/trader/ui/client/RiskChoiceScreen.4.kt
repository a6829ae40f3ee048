/*
 * Draws the frame for a selectable choice card and maps choice keys to icons. CardShell wraps
 * caller content in a glass-styled column and adds a sheen only while selected. It can also place
 * a gradient ribbon above the content.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Balance
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.sellatia.trader.ui.KavixType

/**
 * Matches exact upper-case keys; any other key, including an empty string, falls back to the
 * balance icon.
 */
private fun iconFor(key: String): ImageVector = when (key) {
    "SAFE" -> Icons.Rounded.Shield
    "CUSTOM" -> Icons.Rounded.Tune
    "GROWTH" -> Icons.Rounded.RocketLaunch
    else -> Icons.Rounded.Balance
}

/** Card frame: glass background, sheen on the selected card, and an optional gradient ribbon
 *  above the padded content column. */
@Composable
private fun CardShell(selected: Boolean, ribbon: String?, sheen: State<Float>, enabled: Boolean, onPick: () -> Unit, content: @Composable () -> Unit) {
    // The click handler is attached last, so the whole card, ribbon included, is tappable. When
    // enabled is false, taps are ignored, but the selected styling still shows.
    Column(
        modifier = Modifier.fillMaxWidth().kavixGlass(RoundedCornerShape(18.dp), selected, selected)
            .then(if (selected) Modifier.kavixSheen(sheen) else Modifier)
            .clickable(enabled = enabled, onClick = onPick),
        verticalArrangement = Arrangement.Top,
    ) {
        // A null ribbon skips the box entirely, so the content column sits at the card's top edge.
        if (ribbon != null) {
            // The 16dp start offset matches the content's horizontal padding, so the ribbon lines
            // up with the text below. With only bottom corners rounded, it hangs from the top
            // edge.
            Box(
                modifier = Modifier.padding(start = 16.dp)
                    .clip(RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                    .background(Brush.horizontalGradient(listOf(Brand.light, Brand.green)))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            ) { Text(ribbon, style = KavixType.pill, color = Brand.ink) }
        }
        // Children passed in content are stacked with a 12dp gap between each one.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content()
        }
    }
}
