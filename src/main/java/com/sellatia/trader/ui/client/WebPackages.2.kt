package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.data.SubscriptionPlan
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxField
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import java.util.Locale

private fun selectStyleLambda(onSelectStyle: (String) -> Unit, pack: RiskPack) {
    onSelectStyle(pack.code)
}

private fun requestPlanLambda(onRequestPlan: (String) -> Unit, plan: SubscriptionPlan) {
    onRequestPlan(plan.code)
}

/**
 * No scaling here. toPlainString keeps "100" from becoming "1E+2" after stripping zeros; "2.50"
 * gives "2.5%".
 */
private fun pct(value: String): String =
    "${value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: value}%"

// Values up to 1.0 are treated as fractions and scaled to percent.
private fun percent(value: String): String {
    // Unparseable input is returned as-is, without a percent sign.
    val n = value.toDoubleOrNull() ?: return value
    // Exactly 1.0 counts as a fraction, so "1" shows as 100%; 0.125 becomes 12.5.
    val pct = if (n <= 1.0) n * 100.0 else n
    // Whole values drop decimals; others keep one (33.333 gives "33.3"). ENGLISH locale keeps a
    // dot separator.
    val text = if (pct % 1.0 == 0.0) pct.toInt().toString() else String.format(Locale.ENGLISH, "%.1f", pct)
    return "$text%"
}

@Composable
private fun Fact(label: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(fxField)
            .border(1.dp, fxBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 11.dp, vertical = 9.dp)
    ) {
        Text(label, color = fxMuted, fontSize = 12.sp)
        Spacer(Modifier.height(3.dp))
        Text(value, color = fxText, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
    }
}
