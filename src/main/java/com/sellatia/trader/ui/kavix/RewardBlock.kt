/*
 * RewardBlock draws one RewardProjection as a single column: a panel with two plain sentences
 * about the planned loss and the projected gain, a bordered row of three money cells with a
 * disclaimer, and then a row of four evidence cells with a sample chip, an optional confidence
 * score and a closing note. All money and percent text goes through the private money and pct
 * helpers, which return "unavailable" or a dash when a value is null. FigureCell and EvidenceCell
 * draw their own text when a value is missing. Nothing is held between compositions, so every
 * string is rebuilt from p each time.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.core.Cash
import com.sellatia.trader.data.Figure
import com.sellatia.trader.data.RewardProjection
import com.sellatia.trader.ui.interFamily
import com.sellatia.trader.ui.KavixType

import java.util.Locale

/**
 * The reward / backtest block.
 * Two statements in plain language, then numbers:
 *
 *   · If it fails — you lose €X (Y% of account).
 *   · If it works — you gain €X after costs (€Y before), or why that cannot be estimated.
 *
 * The evidence section is ONE row of exactly four figures — R:R, win rate, expectancy
 * and max drawdown. A figure that is not available is shown as a dash.
 *
 * Nothing here is "probability of profit".
 */
@Composable
fun RewardBlock(p: RewardProjection) {
    Column(Modifier.fillMaxWidth()) {
        val bearInk = K.bear
        val bullInk = K.bull
        val strongInk = K.ink
        val dimInk = K.inkDim
        val warnInk = K.warn
        val mutedInk = K.inkMuted

        // ── The plain statements — the headline of this block ─────
        KPanel(accent = K.lineStrong) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = bearInk, fontWeight = FontWeight.SemiBold)) { append("If it fails") }
                    append(", you lose ")
                    withStyle(SpanStyle(color = strongInk, fontWeight = FontWeight.Bold, fontFamily = interFamily)) {
                        // The amount comes from money(), which hands the value to Cash.format with
                        // the projection's currency code; pct() then renders the same figure's
                        // percent, so 1.5 reads "1.50% of the account."
                        append(money(p.maxPlannedLoss, p.currency))
                    }
                    append(" — ${pct(p.maxPlannedLoss)} of the account.")
                },
                color = mutedInk, fontSize = 13.sp, lineHeight = 19.sp,
                style = KavixType.tabular,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = bullInk, fontWeight = FontWeight.SemiBold)) { append("If it works") }
                    // Gross is only printed inside this branch, so when net is unavailable the
                    // sentence omits gross even if gross itself is available.
                    if (p.projectedNet.available) {
                        append(", you gain ")
                        withStyle(SpanStyle(color = strongInk, fontWeight = FontWeight.Bold, fontFamily = interFamily)) {
                            append(money(p.projectedNet, p.currency))
                        }
                        append(" after costs ")
                        withStyle(SpanStyle(color = dimInk)) {
                            append("(${money(p.projectedGross, p.currency)} before)")
                        }
                        append(".")
                    } else {
                        append(", the gain after costs ")
                        withStyle(SpanStyle(color = warnInk, fontWeight = FontWeight.SemiBold)) { append("cannot be estimated") }
                        // A null unavailableReason falls back to the generic "an input is missing"
                        // text, so the sentence always ends with a cause.
                        append(" — ${p.projectedNet.unavailableReason ?: "an input is missing"}.")
                    }
                },
                color = mutedInk, fontSize = 13.sp, lineHeight = 19.sp,
                style = KavixType.tabular,
            )
        }

        Spacer(Modifier.height(KDim.gapM))

        // ── The three figures — stated, computed, never framed as a forecast
        Row(Modifier.fillMaxWidth().border(1.dp, K.lineStrong, RoundedCornerShape(KDim.radius))) {
            // negative = true makes FigureCell draw a minus sign whatever sign the stored loss
            // has.
            FigureCell("Max risk", p.maxPlannedLoss, p.currency, K.bear, Modifier.weight(1f), negative = true)
            CellDivider()
            FigureCell("Gross", p.projectedGross, p.currency, K.ink, Modifier.weight(1f))
            CellDivider()
            FigureCell("Net", p.projectedNet, p.currency, K.bull, Modifier.weight(1f))
        }
        Spacer(Modifier.height(KDim.gapS))
        Text(
            "Scenario for this trade only — not a daily or monthly return, and not guaranteed.",
            color = K.inkDim, fontSize = 12.sp, lineHeight = 14.sp,
        )

        Spacer(Modifier.height(KDim.gapL))

        // ── Evidence — a missing figure is shown as a dash, never estimated.
        KLabel("Evidence")
        Spacer(Modifier.height(KDim.gapS))
        Row(Modifier.fillMaxWidth().border(1.dp, K.line, RoundedCornerShape(KDim.radius))) {
            // Locale.US keeps a dot as the decimal separator on every device; 2.456 prints "2.46",
            // and a null ratio becomes a dash in EvidenceCell.
            EvidenceCell("R:R", p.riskReward?.let { "%.2f".format(Locale.US, it) }, Modifier.weight(1f))
            CellDivider(K.line, 44)
            // The value is printed without scaling, so it must already be in percent units: 57.6
            // reads "58%", while 0.576 would read "1%".
            EvidenceCell("Win rate", p.reportableWinRate?.let { "%.0f%%".format(Locale.US, it) }, Modifier.weight(1f))
            CellDivider(K.line, 44)
            // Expectancy in R — never a currency amount.
            EvidenceCell("Expectancy", p.reportableExpectancyR?.let { "%+.2fR".format(Locale.US, it) }, Modifier.weight(1f))
            CellDivider(K.line, 44)
            // One decimal, with no scaling: 12.34 reads "12.3%".
            EvidenceCell("Max DD", p.reportableMaxDrawdownPct?.let { "%.1f%%".format(Locale.US, it) }, Modifier.weight(1f))
        }
        Spacer(Modifier.height(KDim.gapS))
        // SpaceBetween keeps the chip at the left and the confidence text at the right; when
        // confidence is null, only the chip is shown.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            // Both the text colour and the wash of the chip switch on hasSufficientSample.
            KChip(
                p.sampleLabel,
                if (p.hasSufficientSample) K.bull else K.warn,
                if (p.hasSufficientSample) K.bullWash else K.warnWash,
            )
            p.confidence?.let {
                // Rounded to a whole number with no percent sign, so 72.4 reads "confidence 72".
                Text("confidence ${"%.0f".format(Locale.US, it)}",
                    color = K.inkFaint, fontSize = 12.sp, fontFamily = interFamily, style = KavixType.tabular)
            }
        }
        Spacer(Modifier.height(KDim.gapS))
        // The warning about too few closed trades is added only when hasSufficientSample is false;
        // the model-score disclaimer is shown in both cases.
        Text(
            if (p.hasSufficientSample)
                "Confidence is a model score, not a probability of profit."
            else
                "Not enough closed trades to judge win rate, expectancy or drawdown for this plan. " +
                    "Confidence is a model score, not a probability of profit.",
            color = K.inkDim, fontSize = 12.sp, lineHeight = 14.sp,
        )
    }
}

@Composable
private fun CellDivider(tint: Color = K.lineStrong, height: Int = 56) {
    Box(Modifier.width(1.dp).height(height.dp).background(tint))
}

@Composable
private fun FigureCell(label: String, f: Figure, currency: String, tint: Color, modifier: Modifier = Modifier, negative: Boolean = false) {
    // The caller's modifier, which carries the Row weight, comes first, so background and padding
    // apply inside the weighted width.
    Column(modifier.background(K.panel).padding(horizontal = 10.dp, vertical = 9.dp)) {
        KLabel(label)
        Spacer(Modifier.height(4.dp))
        if (f.available) {
            // The formatter's leading "-" is dropped and the sign drawn as "−" (U+2212): always for
            // `negative` cells, so Max risk reads "−€50" whether the loss is stored as 50 or −50, and
            // for other cells only when the figure is below zero; the rest get "+".
            val amount = money(f, currency)
            val magnitude = amount.removePrefix("-")
            KFigure((if (negative || magnitude != amount) "−" else "+") + magnitude, size = 14, color = tint)
            Spacer(Modifier.height(2.dp))
            // The percent line uses pct(), so a figure that is available but has a null pct shows
            // a dash here.
            KFigure(pct(f), size = 10, color = tint.copy(alpha = 0.85f), weight = FontWeight.Medium)
        } else {
            // Stated, never estimated.
            Text("UNAVAILABLE", color = K.warn, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            // This branch shows the same two fixed lines whatever made the figure unavailable.
            Text("no venue data", color = K.inkDim, fontSize = 12.sp)
        }
    }
}

@Composable
private fun EvidenceCell(label: String, value: String?, modifier: Modifier = Modifier) {
    Column(modifier.background(K.panel).padding(horizontal = 8.dp, vertical = 8.dp)) {
        KLabel(label)
        Spacer(Modifier.height(3.dp))
        if (value != null) {
            KFigure(value, size = 12, color = K.ink)
        } else {
            // No value: a plain dash.
            Text("—", color = K.inkDim, fontSize = 12.sp, fontFamily = interFamily, style = KavixType.tabular)
        }
    }
}

/**
 * A null amount yields the literal "unavailable" rather than a formatted zero, so a missing amount
 * never reads as 0.
 */
private fun money(f: Figure, currency: String): String =
    f.money?.let { Cash.format(it, currency) } ?: "unavailable"

/**
 * Two decimals and a percent sign, with no scaling: 0.5 reads "0.50%", and a null pct reads "—".
 */
private fun pct(f: Figure): String =
    f.pct?.let { "%.2f%%".format(Locale.US, it) } ?: "—"
