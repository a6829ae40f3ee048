package com.sellatia.trader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Money

/** Budget + trade-count controls with consequence-of-action previews. */
@Composable
fun LazyItemScope.ActivationSheetItem(
    config: AgentConfig,
    onDailyBudgetChange: (Double) -> Unit,
    onMaxTradesChange: (Int) -> Unit,
    onMaxOpenChange: (Int) -> Unit,
) {
    FxCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            SectionTitle(text = "Per day")
            // The budget stepper sends a percentage, not rupees: maxDailyLossPct ± 0.5, so 2.0 %
            // becomes 1.5 or 2.5. The rupee figure beside it is read from dailyBudgetInr, not
            // computed here.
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
            // Each stepper passes the current count ± 1 with no bounds here, so 0 or negative
            // values reach the callback unchanged.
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
            KeyValueRow(
                label = "Maximum daily risk",
                value = Money.rupees(config.dailyBudgetInr),
                valueColor = fxBear,
            )
            // The weekly figure is read from config as is; it is not derived from the daily budget
            // here.
            KeyValueRow(
                label = "Weekly risk budget",
                value = Money.rupees(config.weeklyBudgetInr),
                valueColor = fxGold,
            )

            Spacer(Modifier.height(6.dp))
            // This note is fixed text and does not change with config.
            Text(
                text = "The agent pauses for the session when the daily budget is consumed. Open positions stay managed and can always be closed.",
                color = fxFaint,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
