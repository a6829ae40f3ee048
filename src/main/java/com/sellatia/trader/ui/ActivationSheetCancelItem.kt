/*
 * Renders the two actions at the bottom of an activation sheet: a full-width activate button that
 * runs onConfirm, and a Cancel row beneath it that runs onCancel. ActivationActions only reorders
 * its arguments into ActivationSheetCancelItem and draws Content, and the button label comes from
 * config.displayName.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

/** The activate button and the cancel row below it, as one lazy list item. */
@Composable
fun ActivationActions(tint: Color, onConfirm: () -> Unit, canActivate: Boolean, onCancel: () -> Unit, config: AgentConfig) =
    ActivationSheetCancelItem(config, onConfirm, onCancel, tint, canActivate).Content()

/**
 * Holds the callbacks and styling for a single render, and Content reads them directly with no
 * state of its own.
 */
class ActivationSheetCancelItem(
    private val config: AgentConfig,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    private val tint: Color,
    private val canActivate: Boolean
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When canActivate is false, taps are ignored so onConfirm never runs, and the
            // fxSurfaceAlt/fxFaint disabled colors replace tint.
            Button(
                enabled = canActivate,
                shape = RoundedCornerShape(14.dp),
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tint,
                    contentColor = fxBackground,
                    disabledContainerColor = fxSurfaceAlt,
                    disabledContentColor = fxFaint,
                ),
            ) {
                // No color is passed here, so the label takes the button's content color:
                // fxBackground when enabled and fxFaint when disabled.
                ActivationSheetButtonContent(config = config)
            }

            // Clip comes before background so the fill follows the rounded corners. Clickable
            // comes before padding so the whole padded row, not just the text, takes taps.
            Spacer(Modifier.height(8.dp))

            // Cancel
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(fxSurfaceAlt)
                    .clickable(onClick = onCancel)
                    .padding(horizontal = 0.dp, vertical = 12.dp),
            ) {
                // Cancel stays tappable and keeps the fxMuted color whatever canActivate is, so
                // the user can always close the sheet.
                Text(
                    text = "Cancel",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = fxMuted,
                )
            }
        }
    }
}

@Composable
private fun ActivationSheetButtonContent(config: AgentConfig) {
    // The label is built from the config name, so a displayName of "Scalper" shows "Activate
    // Scalper".
    Text("Activate ${config.displayName}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
