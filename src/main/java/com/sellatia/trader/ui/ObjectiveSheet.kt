/*
 * Renders a scrollable objectives sheet that keeps no state of its own: it reads the current
 * Objective and the capital from AgentConfig, and turns every tap into a new value passed to one
 * of the host lambdas. Three ObjectiveRow calls show the daily, weekly and monthly targets. Each
 * row converts its percentage into a rupee amount and uses StepChip buttons that clamp the next
 * value to that period's range. The host must feed the updated Objective back in, because the
 * switches, labels and meter only move when the sheet recomposes with new arguments. A protect
 * switch and a Done button report through onProtect and onDone.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Money
import com.sellatia.trader.core.Objective
import com.sellatia.trader.core.ObjectivePeriod

/**
 * The trader's profit ambitions — daily / weekly / monthly targets — plus a global
 * [Objective.protectAfterDailyObjective] switch.
 *
 * Each period is a "% of the ₹ account" target stepped with −/+ chips, and the ₹ amount follows
 * live. Switch a period off to mark it not set.
 *
 * Every change is handed to the host's lambdas.
 */
@Composable
fun ObjectiveSheet(
    config: AgentConfig,
    objective: Objective,
    onDaily: (Double?) -> Unit,
    onWeekly: (Double?) -> Unit,
    onMonthly: (Double?) -> Unit,
    onProtect: (Boolean) -> Unit,
    onDone: () -> Unit,
) {
    // A lazy list with fixed items puts the header, rows, note, protect switch, button and
    // disclaimer in one scrolling column, spaced 12 dp apart.
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            FxSheetHeader(
                title = "Objectives",
                subtitle = "Set daily, weekly and monthly profit targets",
                icon = FxIcon.TARGET,
            )
        }

        item {
            // Capital is read once per composition and passed to all three rows, so each row's
            // rupee figure is its percentage of this same amount.
            val capital = config.allocatedCapitalInr
            FxSectionLabel("PROFIT TARGETS")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // All three rows take their bounds from their own period's Objective limits and share a
                // 0.1-point step. Each row reports through its own host lambda, so periods never
                // overwrite each other.
                ObjectiveRow(
                    ObjectivePeriod.DAILY, objective.dailyPct, capital,
                    Objective.MIN_DAILY, Objective.MAX_DAILY, 0.1,
                ) { onDaily(it) }
                // Hairline dividers sit only between rows, never after the last one.
                Hairline()
                ObjectiveRow(
                    ObjectivePeriod.WEEKLY, objective.weeklyPct, capital,
                    Objective.MIN_WEEKLY, Objective.MAX_WEEKLY, 0.1,
                ) { onWeekly(it) }
                Hairline()
                ObjectiveRow(
                    ObjectivePeriod.MONTHLY, objective.monthlyPct, capital,
                    Objective.MIN_MONTHLY, Objective.MAX_MONTHLY, 0.1,
                ) { onMonthly(it) }
            }
        }

        item {
            // Informational note about how targets interact with the goal-target stop.
            FxCard(accent = Color.Unspecified) {
                Row(verticalAlignment = Alignment.Top) {
                    KIcon(
                        icon = FxIcon.LIGHTBULB,
                        contentDescription = null,
                        tint = fxAccent,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(9.dp))
                    Text(
                        "Targets photograph your equity at day / ISO-week / month start and watch the " +
                            "P&L against it. A daily target hit by a goal-target trade banks that day's " +
                            "gains (and pauses new AUTO trades for the rest of the day) — by design. Every " +
                            "target is advisory otherwise: realistic intraday returns are a few percent, " +
                            "triple-digit monthly returns aren't realistic — capital loss is the failure " +
                            "to avoid.",
                        color = fxMuted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }

        // Unlike the period rows, this switch is not tied to any one target and passes the new
        // value straight through to onProtect.
        item {
            FxCard(accent = Color.Unspecified) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Profit protect",
                            color = fxText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(1.dp))
                        Text(
                            "Pause the autonomous ramp + new AUTO trades — monitor and declare only",
                            color = fxMuted,
                            fontSize = 12.sp,
                        )
                    }
                    // The switch shows the value from objective rather than local state, so it
                    // flips only after the host applies onProtect and recomposes the sheet with
                    // the new flag.
                    Switch(
                        checked = objective.protectAfterDailyObjective,
                        onCheckedChange = { onProtect(it) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor    = fxBackground,
                            checkedTrackColor    = fxAccent,
                            checkedBorderColor   = fxAccent,
                            uncheckedThumbColor  = fxFaint,
                            uncheckedTrackColor  = fxSurfaceAlt,
                            uncheckedBorderColor = fxBorder,
                        ),
                    )
                }
            }
        }

        item {
            // Action row — a centred Done button.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            ) {
                // A clipped gradient box stands in for a button. Clip runs before background so
                // the gradient takes the rounded corners, and clickable comes before the inner
                // padding so the whole padded area, not only the text, answers taps.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    fxAccent,
                                    fxAccentDeep,
                                )
                            )
                        )
                        .border(1.dp, fxAccent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                        .clickable { onDone() }
                        .padding(horizontal = 28.dp, vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Done",
                        color = fxBackground,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }

        // The disclaimer closes the list, with 8 dp added below it on top of the list's 16 dp
        // content padding.
        item {
            FxDisclaimer()
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * One period's row: the target % and the ₹ it equals, an on/off switch and, when set, −/+ step
 * chips around a meter showing where the target sits between [min] and [max].
 */
@Composable
private fun ObjectiveRow(
    period: ObjectivePeriod,
    pct: Double?,
    capitalInr: Double,
    min: Double,
    max: Double,
    step: Double,
    onChange: (Double?) -> Unit,
) {
    // A null percentage means the period is not set; the label, colour, switch and step controls
    // all key off this flag.
    val on = pct != null
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${period.label} objective",
                    color = fxText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The rupee figure is pct × capital / 100, so 1.5% of 200,000 gives 3,000 before
                // Money.rupees formats it. The !! cannot fail here because this branch runs only
                // when on is true.
                Text(
                    if (on) "${Fmt.decimals(pct!!, 1)}%  ·  ${Money.rupees(pct * capitalInr / 100.0)}"
                    else "Not set",
                    color = if (on) fxAccent else fxFaint,
                    fontSize = 14.sp,
                    fontFamily = interFamily,
                    style = KavixType.tabular,
                )
            }
            // Switching on starts the target at the bottom of its range; off clears it.
            Switch(
                checked = on,
                onCheckedChange = { onChange(if (it) min else null) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor    = fxBackground,
                    checkedTrackColor    = fxAccent,
                    uncheckedThumbColor  = fxFaint,
                    uncheckedTrackColor  = fxSurfaceAlt,
                    uncheckedBorderColor = fxBorder,
                ),
            )
        }
        // The chips, meter and range line are composed only while a target is set, so the pct!!
        // reads inside their click lambdas run only with a non-null value.
        if (on) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Minus lowers the target by one step but never below min. With a range starting
                // at 0.5, a target of 0.5 stays at 0.5 rather than becoming 0.4.
                StepChip("−", fxAccent) { onChange((pct!! - step).coerceAtLeast(min)) }
                Spacer(Modifier.width(8.dp))
                // Progress is the target's position within the range as a fraction. With a range
                // of 0.5 to 5.0, a target of 1.4 gives 0.9 / 4.5 = 0.2, and min and max give 0 and
                // 1.
                MeterBar(
                    progress = ((pct!! - min) / (max - min)).toFloat(),
                    color = fxAccent,
                    modifier = Modifier.weight(1f).height(6.dp),
                )
                Spacer(Modifier.width(8.dp))
                // Plus raises the target by one step but stops at max, mirroring the lower clamp
                // on the minus chip, so the chips only ever send values inside the range.
                StepChip("+", fxAccent) { onChange((pct!! + step).coerceAtMost(max)) }
            }
            // The bounds are shown to one decimal, the same precision as the target label above.
            Text(
                "Range ${Fmt.decimals(min, 1)}% – ${Fmt.decimals(max, 1)}%",
                modifier = Modifier.padding(top = 4.dp),
                color = fxFaint,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * A fixed 30 dp square chip used for the −/+ controls; tint drives both the translucent fill and
 * the stronger border.
 */
@Composable
private fun StepChip(glyph: String, tint: Color, onClick: () -> Unit) {
    // Clip comes before clickable so the press indication is cut to the rounded 9 dp shape.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(tint.copy(alpha = 0.14f))
            .border(1.dp, tint.copy(alpha = 0.4f), RoundedCornerShape(9.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = tint, fontSize = 16.5.sp, fontWeight = FontWeight.Bold)
    }
}
