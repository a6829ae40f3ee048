/*
 * Two Compose list items for the agent's settings screen. BudgetLimits shows stepper rows whose
 * values come from AgentConfig, and it hands each proposed new value to a callback.
 * ConfirmationInput draws an acknowledgement checkbox and, when extended is true, a field for
 * typing a confirmation word. Neither keeps any state of its own: every displayed value arrives as
 * a parameter, and nothing changes on screen until the caller stores the callback's value and
 * recomposes. Values are passed on without clamping, so any range limits belong to the callback
 * handlers.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Money

/** Budget + trade-count controls with consequence-of-action previews. */
@Composable
fun LazyItemScope.BudgetLimits(
    config: AgentConfig,
    onDailyBudgetChange: (Double) -> Unit,
    onMaxTradesChange: (Int) -> Unit,
    onMaxOpenChange: (Int) -> Unit,
) {
    FxCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            SectionTitle(text = "Per day")
            Spacer(Modifier.height(10.dp))

            // Daily budget moves in 0.5 % steps.
            StepperRow(
                label = "Daily risk budget",
                value = "${Fmt.decimals(config.maxDailyLossPct, 1)}%  ·  ${Money.rupees(config.dailyBudgetInr)}",
                valueColor = fxGold,
                onDecrement = { onDailyBudgetChange(config.maxDailyLossPct - 0.5) },
                onIncrement = { onDailyBudgetChange(config.maxDailyLossPct + 0.5) },
            )
            Spacer(Modifier.height(8.dp))
            // Each button sends the current count plus or minus one. For example, if
            // maxTradesPerDay is 3, decrement passes 2, and 0 would pass -1. The stepper above
            // works the same way in 0.5 steps: a maxDailyLossPct of 1.5 decrements to 1.0. Its
            // rupee figure is read from config.dailyBudgetInr rather than computed here, so it
            // only follows the new percent once the caller supplies an updated config.
            StepperRow(
                label = "Maximum trades per day",
                value = config.maxTradesPerDay.toString(),
                valueColor = fxAccent,
                onDecrement = { onMaxTradesChange(config.maxTradesPerDay - 1) },
                onIncrement = { onMaxTradesChange(config.maxTradesPerDay + 1) },
            )
            Spacer(Modifier.height(8.dp))
            StepperRow(
                label = "Maximum open positions",
                value = config.maxOpenPositions.toString(),
                valueColor = fxAccent,
                onDecrement = { onMaxOpenChange(config.maxOpenPositions - 1) },
                onIncrement = { onMaxOpenChange(config.maxOpenPositions + 1) },
            )

            Spacer(Modifier.height(10.dp))
            // These two rows are read-only. The daily figure repeats dailyBudgetInr from the first
            // stepper in the loss colour. The weekly figure comes straight from
            // config.weeklyBudgetInr, and nothing in this function derives it.
            KeyValueRow(
                label = "Maximum daily risk",
                value = Money.rupees(config.dailyBudgetInr),
                valueColor = fxBear,
            )
            KeyValueRow(
                label = "Weekly risk budget",
                value = Money.rupees(config.weeklyBudgetInr),
                valueColor = fxGold,
            )

            Spacer(Modifier.height(6.dp))
            // This is fixed wording that does not depend on any config value.
            Text(
                text = "The agent pauses for the session when the daily budget is consumed. Open positions stay managed and can always be closed.",
                color = fxFaint,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Both confirmation states belong to the caller and are handed back through the callbacks, so the
 * caller's readers recompose on every toggle or keystroke.
 */
@Composable
internal fun LazyItemScope.ConfirmationInput(
    extended: Boolean,
    tint: Color,
    acknowledged: Boolean,
    onAcknowledged: (Boolean) -> Unit,
    typed: String,
    onTyped: (String) -> Unit,
) {
    Column(modifier = androidx.compose.ui.Modifier) {
        // Confirmation 1
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onAcknowledged(!acknowledged) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox is drawn by hand as a 22dp rounded box. When acknowledged, the box is
            // filled and bordered with tint. Otherwise it is transparent with an fxBorder outline.
            // Because the clickable sits on the whole Row, tapping the sentence also sends the
            // flipped flag to the caller.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (acknowledged) tint else Color.Transparent)
                    .border(1.dp, if (acknowledged) tint else fxBorder, RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark uses fxBackground so it contrasts with the tint fill, and it is
                // only composed when acknowledged.
                if (acknowledged) Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = fxBackground)
            }
            Text(
                "  I understand I can lose the capital I allocate, and that I control the limits above.",
                color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp,
            )
        }

        // Confirmation 2 — only for the extended mandate
        if (extended) {
            // When extended is false, this whole block is skipped, so the typed text is neither
            // shown nor editable, though the caller still holds it.
            Spacer(Modifier.height(12.dp))
            // The percentage is formatted from the constant 2.0 with zero decimals, not from
            // config, so the threshold in this message does not change with the mandate's
            // settings.
            Text(
                "This mandate risks more than ${Fmt.decimals(2.0, 0)}% per trade. Type ACTIVATE to confirm.",
                color = fxGold, fontSize = 13.sp,
            )
            Spacer(Modifier.height(6.dp))
            // The field shows typed and forwards every edit through onTyped. Nothing here compares
            // the text with ACTIVATE; the placeholder is only a hint. Any decision about whether
            // the confirmation matches rests with the caller.
            OutlinedTextField(
                value = typed,
                onValueChange = onTyped,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("ACTIVATE", color = fxMuted) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                textStyle = TextStyle(color = fxText, fontSize = 15.5.sp, fontFamily = interFamily, fontFeatureSettings = "tnum"),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = fxSurface, unfocusedContainerColor = fxSurface,
                    cursorColor = tint, focusedBorderColor = tint, unfocusedBorderColor = fxBorder,
                ),
            )
        }
    }
}
