/*
 * Builds three tappable rows separated by rules for broker status, last AI run and risk limits,
 * each sending taps to its own callback. The broker row's text and colour both come from the tile
 * that brokerTile derives from the connection and the loading flag.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.brokerTile
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/** Broker connection, AI activity and risk limit rows. */
@Composable fun CleanHomeConnectionSection(
    connection: BrokerConnection?,
    loading: Boolean,
    onConnect: () -> Unit,
    agent: AutopilotAgent?,
    onOpenAi: () -> Unit,
    onOpenAutopilot: () -> Unit,
) {
    InsetGroup {
        val tile = brokerTile(connection, loading)
        InsetRow(
            label = "Connect MT5",
            value = when {
                connection == null -> "Not connected"
                // An amber tile shows only the text after the first " · ", so "A · B" becomes "B";
                // text without that separator is shown whole.
                tile.amber -> tile.text.substringAfter(" · ")
                else -> "Connected"
            },
            valueColor = if (connection != null && !tile.amber) fxMuted else fxGold,
            showChevron = true,
            icon = {
                PixelGlyph(
                    GlyphKind.Fill, fxGold,
                    modifier = Modifier.size(16.dp),
                )
            },
            onClick = onConnect,
        )
        Rule(48)
        InsetRow(
            label = "AI activity",
            value = agent?.lastRunAt?.let { clockTime(it) },
            showChevron = true,
            icon = { PixelGlyph(GlyphKind.Spark, fxText, modifier = Modifier.size(16.dp)) },
            onClick = onOpenAi,
        )
        Rule(48)
        InsetRow(
            label = "Risk limits",
            showChevron = true,
            icon = { PixelGlyph(GlyphKind.Shield, fxText, modifier = Modifier.size(16.dp)) },
            onClick = onOpenAutopilot,
        )
    }
}
