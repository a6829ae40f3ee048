/*
 * Renders a per-trade risk card as a lazy list item from the agent config, a precomputed
 * RiskManager sizing, and caller-supplied loss, stop and margin figures. The card holds no state.
 * The stepper only reports a proposed percent through onRiskChange, so new values appear once the
 * caller passes updated config and sizing. sizing.isTradable decides whether lots and planned loss
 * are shown or replaced by gold fallback text and a banner.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.Money
import com.sellatia.trader.core.RiskManager

// Per-trade risk card shown as a lazy list item in the activation sheet.
@Composable
internal fun LazyItemScope.RiskSizing(
    config: AgentConfig,
    tint: Color,
    onRiskChange: (Double) -> Unit,
    sizing: RiskManager.Sizing,
    plannedLossInr: Double,
    instrument: Instrument,
    stopPips: Double,
    marginInr: Double,
) {
    FxCard(Modifier.fillMaxWidth()) {
        Column {
            SectionTitle("Per trade", "${Fmt.decimals(config.pkg.minRiskPct, 1)}–${Fmt.decimals(config.pkg.maxRiskPct, 1)}%")
            Spacer(Modifier.height(10.dp))
            // Each tap sends the current percent shifted by 0.1, for example 1.0 becomes 0.9 or
            // 1.1. No bound is applied here, including the range shown in the title.
            StepperRow(
                "Risk per trade",
                "${Fmt.decimals(config.riskPerTradePct, 1)}%  ·  ${Money.rupees(config.riskPerTradeInr)}",
                tint,
                { onRiskChange(config.riskPerTradePct - 0.1) },
                { onRiskChange(config.riskPerTradePct + 0.1) },
            )
            Spacer(Modifier.height(10.dp))
            KeyValueRow("Maximum risk per trade", Money.rupees(config.riskPerTradeInr), valueColor = fxBear)
            // When sizing is not tradable, the rupee figure gives way to text and the colour
            // switches from fxBear to fxGold.
            KeyValueRow(
                "Planned risk at current sizing",
                if (sizing.isTradable) Money.rupees(plannedLossInr) else "below minimum lot",
                valueColor = if (sizing.isTradable) fxBear else fxGold,
            )
            KeyValueRow("Position", if (sizing.isTradable) "${Fmt.decimals(sizing.lots, 2)} lots ${instrument.display}" else "—")
            KeyValueRow("Stop distance", "${Fmt.decimals(stopPips, 0)} pips")
            KeyValueRow("Margin required", Money.rupees(marginInr))
            KeyValueRow("Leverage used", "1:${Fmt.decimals(config.leverage, 0)}")
            // Uses a tolerance of one rupee. A budget of 500 and a planned loss of 498.40 differ
            // by 1.60, so the banner shows, while 499.50 does not. It is checked only when
            // tradable, so it never appears alongside the banner below.
            if (sizing.isTradable && Math.abs(plannedLossInr - config.riskPerTradeInr) > 1.0) {
                Spacer(Modifier.height(10.dp))
                NoticeBanner(
                    "Lot rounding",
                    "Your budget is ${Money.rupees(config.riskPerTradeInr)}, but the broker's 0.01 lot step means this position risks " +
                        "${Money.rupees(plannedLossInr)}. Both are shown — nothing is hidden.",
                    accent = fxGold,
                )
            }
            // Runs on the opposite condition, so at most one of the two banners is shown.
            if (!sizing.isTradable) {
                Spacer(Modifier.height(10.dp))
                NoticeBanner(
                    "Learning sizing",
                    "This budget is below one 0.01 lot at a ${Fmt.decimals(stopPips, 0)} pip stop. " +
                        "Demo continues with fractional units so you can see how the agent works. Live trading requires a size your broker accepts.",
                    accent = fxGold,
                )
            }
        }
    }
}
