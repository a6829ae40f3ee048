/*
 * Renders one trade plan as an item in a lazy list, built as a column with a take button above a
 * row that copies the plan to the clipboard. The class holds the plan, the take callback, the
 * clipboard and the instrument, and its invoke runs inside a LazyItemScope. The button's label
 * comes from PlanButtonContent, and the copied text is built from the plan and the instrument
 * together.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.SignalAction
import com.sellatia.trader.core.TradePlan
import com.sellatia.trader.core.TradePlanner

internal class PlanItemContent(
    private val plan: TradePlan,
    private val onTake: (String) -> Unit,
    private val clipboard: ClipboardManager,
    private val instrument: Instrument,
) {
    /**
     * Emits the item's UI; the scope is only brought into receiver position, and no scope-specific
     * modifier is used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit = with(scope) {
        Column {
            // Read once so the enabled flag and the label's first branch both follow the same
            // property.
            val actionable = plan.isActionable
            // Tapping passes only the plan's symbol to onTake. A non-actionable plan disables the
            // button, so the disabled colours replace the bear/bull ones. Any action other than
            // SELL gets the bull colour.
            Button(
                onClick = { onTake(plan.symbol) },
                modifier = Modifier.fillMaxWidth(),
                enabled = actionable,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (plan.action == SignalAction.SELL) fxBear else fxBull,
                    contentColor = fxBackground,
                    disabledContainerColor = fxSurfaceAlt,
                    disabledContentColor = fxFaint,
                ),
            ) { PlanButtonContent(plan = plan) }

            Spacer(Modifier.height(8.dp))
            // Modifier order matters here: clipping before the background rounds the filled area,
            // and the padding sits after clickable, so the padded 11 dp top and bottom still
            // respond to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(fxSurfaceAlt)
                    .clickable {
                        // The text is built at tap time, not during composition, so it reflects
                        // the current plan and instrument.
                        clipboard.setText(AnnotatedString(TradePlanner.asText(plan, instrument)))
                    }
                    .padding(vertical = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content description is null because the text beside it already names the
                // action; the leading spaces in that text separate it from the icon.
                Icon(Icons.Filled.ContentCopy, null, Modifier.size(15.dp), tint = fxMuted)
                Text(
                    "  Copy plan as text", color = fxMuted, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Label of the take button: the plan's direction and symbol, or why it cannot be taken. */
@Composable
private fun PlanButtonContent(plan: TradePlan) {
    // Branch order decides the label. An actionable plan always shows the take text, even if it is
    // HOLD. A non-actionable HOLD asks to wait, and any other non-actionable plan, such as a SELL,
    // reads as below the minimum lot.
    Text(
        when {
            plan.isActionable -> "Take ${plan.action.name} ${plan.display}"
            plan.action == SignalAction.HOLD -> "No trade — wait"
            else -> "Below the minimum lot"
        },
        fontSize = 15.sp, fontWeight = FontWeight.Bold,
    )
}
