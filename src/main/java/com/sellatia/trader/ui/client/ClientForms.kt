package com.sellatia.trader.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.RiskPlanRules
import com.sellatia.trader.data.PlanFormat
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

/* Form pieces shared by the client's sign-up, account, plan, setup and connect screens. */

/** A text field with its [label] shown on it; [secret] masks the value. */
@Composable
internal fun LabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    secret: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = modifier, enabled = enabled,
        label = { Text(label) }, singleLine = singleLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else keyboard),
    )
}

/** A tick box with its sentence; a tap on the sentence toggles it too. */
@Composable
internal fun TickRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(text, color = fxText, fontSize = 14.sp)
    }
}

/** A muted (or, for an [error], red) line of status text; nothing when [text] is null. */
@Composable
internal fun StatusLine(text: String?, error: Boolean = false, color: Color = if (error) fxBear else fxMuted) {
    text?.let { Text(it, color = color, fontSize = 13.sp, lineHeight = 18.sp) }
}

/** The risk-per-trade presets under the plan's [cap]; the chip of [pct] is selected. */
@Composable
internal fun RiskPresetChips(cap: Double, pct: Double?, onSelect: (Double) -> Unit) {
    val presets = RiskPlanRules.presets(cap).filter { it.available }
    WebChips(presets.map { "${it.label} ${PlanFormat.percent(it.pct)}" }, presets.indexOfFirst { it.pct == pct }) {
        onSelect(presets[it].pct)
    }
    presets.firstOrNull { it.pct == pct }?.let { Text(it.hint, color = fxMuted, fontSize = 12.5.sp) }
}

/** A backend code in words ("PENDING_AGENT" -> "Pending agent"); none reads as "—". */
internal fun statusWord(code: String?): String = code?.lowercase()?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "—"

/** [KavixSheet] whose content scrolls, for forms taller than the screen. */
@Composable
internal fun ScrollSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    KavixSheet(onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/** Buttons side by side, each taking an equal share. */
@Composable
internal fun ButtonRow(vararg buttons: Pair<String, () -> Unit>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        buttons.forEachIndexed { i, (label, run) -> WebButton(label, i == buttons.lastIndex, run, Modifier.weight(1f)) }
    }
}
