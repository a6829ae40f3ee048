/*
 * Builds the scrollable confirmation screen shown before an agent is activated. It shows the
 * agent's mandate, a sample position size and a risk disclosure, and it passes the config and
 * change callbacks to sections for risk, budget limits and behaviour. Every setting change goes up
 * through a callback. The screen itself holds only the acknowledgement flag and the typed text.
 * The sample sizing is recomputed from the config on each recomposition, so a risk change made
 * through a callback updates the estimates shown.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.ExecutionBehaviour
import com.sellatia.trader.core.Instruments
import com.sellatia.trader.core.Money
import com.sellatia.trader.core.RiskManager

/**
 * This word is compared after trimming and ignoring case, so " activate " also passes. It is
 * checked only when the config needs extended confirmation.
 */
private const val TYPED_CONFIRMATION = "ACTIVATE"

@Composable
fun ActivationSheet(
    config: AgentConfig,
    onRiskChange: (Double) -> Unit,
    onDailyBudgetChange: (Double) -> Unit,
    onMaxTradesChange: (Int) -> Unit,
    onMaxOpenChange: (Int) -> Unit,
    onBehaviourChange: (ExecutionBehaviour) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // These values use remember rather than rememberSaveable. They survive recomposition but reset
    // whenever the sheet leaves composition.
    var acknowledged by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }
    val extended = config.needsExtendedConfirmation
    // When extended confirmation is not needed, the typed text is ignored and this is true, so the
    // acknowledgement alone enables activation.
    val typedOk = !extended || typed.trim().equals(TYPED_CONFIRMATION, ignoreCase = true)
    val canActivate = acknowledged && typedOk
    val color = packageColor(config.pkg)

    // Sample position size on EURUSD with a 20-pip stop at the allocated capital.
    val sample = Instruments.EURUSD
    // This sizes a long trade entered at the instrument's start price, with the stop 20 pips below
    // and the allocated capital as the budget. For example, if pipSize is 0.0001, the stop sits
    // 0.002 under the entry. The trailing 0.0 is passed as is.
    val sizing = RiskManager.size(sample, config.allocatedCapitalUsd, config,
        sample.startPrice,
        sample.startPrice - sample.pipSize * 20.0, 0.0)
    // Sizing returns USD amounts. These are converted to rupees with the config's own USD/INR rate
    // so the estimates match the other rupee figures.
    val estimatedRiskInr = Money.inr(sizing.riskUsd, config.usdInr)
    val estimatedMarginInr = Money.inr(sizing.marginUsd, config.usdInr)

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(fxBackground).imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ActivationHeader(config) }
        item { ActivationSummary(config) }
        // The 20.0 passed here must stay equal to the pip count used in the sizing above, or the
        // shown stop distance would disagree with the estimates.
        item {
            RiskSizing(
                config, color, onRiskChange,
                sizing, estimatedRiskInr, sample, 20.0, estimatedMarginInr,
            )
        }
        item { BudgetLimits(config, onDailyBudgetChange, onMaxTradesChange, onMaxOpenChange) }
        item { BehaviourPicker(config, color, onBehaviourChange) }
        item { RiskDisclosure(config) }
        item {
            // The setters are passed as lambdas so the child can change this sheet's state while
            // the sheet remains its owner.
            ConfirmationInput(extended, color, acknowledged, { acknowledged = it }, typed, { typed = it })
        }
        // The gate computed above is handed over with both callbacks.
        item { ActivationActions(color, onConfirm, canActivate, onCancel, config) }
        item { FooterNote() }
    }
}

/**
 * The label and value take all leftover width through weight, and two fixed-size buttons sit on
 * the right. The row only forwards taps, so callers must apply any limits to the value.
 */
@Composable
internal fun StepperRow(
    label: String, value: String, valueColor: Color,
    onDecrement: () -> Unit, onIncrement: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = fxMuted, fontSize = 13.sp)
            Text(value, color = fxText, fontSize = 15.5.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, style = KavixType.tabular)
        }
        StepButton("−", valueColor, onDecrement)
        Spacer(Modifier.size(8.dp))
        StepButton("+", valueColor, onIncrement)
    }
}

/**
 * The button is a 34dp square, filled and bordered in the given colour at 14% and 40% alpha.
 * Clipping comes first so the fill and the click area follow the rounded shape.
 */
@Composable
private fun StepButton(glyph: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(glyph, color = color, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun ActivationHeader(config: AgentConfig) {
    Column {
        Text("Confirm your agent", color = fxMuted, fontSize = 13.sp)
        Text(config.displayName, color = packageColor(config.pkg), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(config.tagline, color = fxFaint, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

@Composable
private fun ActivationSummary(config: AgentConfig) {
    FxCard(Modifier.fillMaxWidth()) {
        Column {
            SectionTitle("Mandate")
            Spacer(Modifier.size(8.dp))
            KeyValueRow("Allocated capital", Money.rupees(config.allocatedCapitalInr))
            KeyValueRow("Behaviour", config.behaviour.label)
            KeyValueRow("Losses to reach the daily budget", config.lossesToDailyBudget.toString(), valueColor = fxGold)
            // An enabled autopilot is not started from this sheet. The row tells the user to
            // switch it on from Home instead.
            KeyValueRow("Autopilot", if (config.autopilot) "Not started here — switch it on from Home" else "Off")
        }
    }
}

@Composable
private fun RiskDisclosure(config: AgentConfig) {
    // Leverage is truncated by toInt, so 30.5 would show as 1:30. Both loss figures come straight
    // from the config's rupee values.
    NoticeBanner(
        "Risk disclosure",
        "Forex is leveraged (1:${config.leverage.toInt()}): a trade can lose up to ${Money.rupees(config.riskPerTradeInr)} and a bad day up to " +
            "${Money.rupees(config.dailyBudgetInr)}. Signals are probabilities, not promises, and nothing here is investment advice.",
        accent = fxBear,
    )
}

/**
 * This wraps the shared simulation footnote at full width as the last list item.
 */
@Composable
private fun FooterNote() {
    SimulationFootnote(Modifier.fillMaxWidth())
}
