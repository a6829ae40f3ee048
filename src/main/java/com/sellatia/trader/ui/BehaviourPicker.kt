/*
 * Renders a settings section where the user picks one ExecutionBehaviour for an AgentConfig, then
 * shows that behaviour's note and three values from the config. It keeps no state of its own. It
 * reads config.behaviour to decide which chip is active and reports taps through
 * onBehaviourChange. The highlight therefore moves only after the caller supplies a config holding
 * the new behaviour.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.ExecutionBehaviour
import com.sellatia.trader.core.Fmt

@Composable
internal fun BehaviourPicker(
    config: AgentConfig,
    tint: Color,
    onBehaviourChange: (ExecutionBehaviour) -> Unit,
) {
    Column {
        // The active behaviour's label is passed alongside the title, so the header reflects the
        // current selection even before the chips are read.
        SectionTitle("Execution behaviour", config.behaviour.label)
        Spacer(Modifier.height(10.dp))

        // One selectable chip per behaviour; the active one is highlighted in the tint colour.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Chips follow the enum's declaration order, so adding an ExecutionBehaviour entry
            // adds a chip with no change here.
            ExecutionBehaviour.entries.forEach { behaviour ->
                val active = behaviour == config.behaviour
                // weight(1f) gives every chip an equal share of the row, so each extra entry makes
                // all chips narrower.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (active) tint.copy(alpha = 0.18f) else fxSurfaceAlt)
                        .border(1.dp, if (active) tint else fxBorder, RoundedCornerShape(10.dp))
                        .clickable { onBehaviourChange(behaviour) }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        behaviour.label,
                        color = if (active) tint else fxMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Like the chips, this note follows config.behaviour, so it changes only when the caller
        // passes back the updated config.
        Text(
            config.behaviour.note,
            color = fxFaint,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(6.dp))

        // The stop width and reward target are both shown with one decimal digit.
        KeyValueRow("Stop width", "${Fmt.decimals(config.atrStopMultiple, 1)}× ATR")
        KeyValueRow("Reward target", "${Fmt.decimals(config.rewardMultiple, 1)}R")
        KeyValueRow("AI confidence floor", Fmt.pct(config.minConfidence, 0))
    }
}
