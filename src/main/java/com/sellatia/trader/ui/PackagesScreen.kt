/*
 * Shows each trading-agent package as a card on one scrolling screen, with its figures scaled to
 * the user's allocated capital and a button to start a simulated demo. PackagesScreen builds a
 * lazy list made of a header, one PackageCard per AgentPackage entry and a footer. Each card turns
 * the package's default percentages into rupee amounts from allocatedCapitalInr. It outlines
 * itself in the package colour when it equals activePackage, and a tap on its button goes back up
 * as onStartDemo(pkg). The screen keeps no state: the caller decides which package is active and
 * what starting a demo does.
 */
package com.sellatia.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.AgentPackage
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Money

// ---------------------------------------------------------------------------
//  Packages screen
// ---------------------------------------------------------------------------

@Composable
fun PackagesScreen(
    allocatedCapitalInr: Double,
    activePackage: AgentPackage?,
    onStartDemo: (AgentPackage) -> Unit,
) {
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(fxBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header gets the same capital figure that the cards use, so their amounts match.
        item { PackagesHeader(allocatedCapitalInr) }

        // Every enum entry gets a card, in declaration order, including the one that is already
        // active.
        items(AgentPackage.entries.toList()) { pkg ->
            PackageCard(
                pkg = pkg,
                allocatedCapitalInr = allocatedCapitalInr,
                isActive = pkg == activePackage,
                onStartDemo = { onStartDemo(pkg) },
            )
        }

        item { PackagesScreenFooter() }
    }
}

@Composable
private fun PackageCard(
    pkg: AgentPackage,
    allocatedCapitalInr: Double,
    isActive: Boolean,
    onStartDemo: () -> Unit,
) {
    // This one colour is used for the dot, the headline, the active border, the risk-range value,
    // the feature bullets and the button.
    val c = packageColor(pkg)
    val exampleRisk = pkg.defaultRiskPct
    // The percentage is turned into an amount of capital. For example, 100000 INR at a default
    // risk of 1.0 gives 1000 INR per trade, and zero capital gives 0.
    val maxLossPerTrade = allocatedCapitalInr * exampleRisk / 100.0
    // The daily budget is worked out the same way, so 5% of 100000 INR gives 5000 INR.
    val dailyBudget = pkg.defaultDailyBudgetPct * allocatedCapitalInr / 100.0

    FxCard(
        Modifier.fillMaxWidth(),
        border = if (isActive) c else fxBorder,
    ) {
        Column {
            // Title row
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(c))
                Spacer(Modifier.size(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        pkg.displayName, color = fxText, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        pkg.headline, color = c, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // The badge is shown only on the active card, and the button label below changes
                // with the same flag.
                if (isActive) Pill("ACTIVE", c, filled = true, fontSize = 9)
            }

            Spacer(Modifier.height(10.dp))

            // Who is this for
            Text(
                pkg.idealTrader, color = fxMuted, fontSize = 14.sp,
            )
            Text(
                pkg.tradingStyle, color = fxFaint, fontSize = 13.sp, lineHeight = 19.sp,
            )

            Spacer(Modifier.height(14.dp))

            // Risk settings row
            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatTile(
                    "Risk range",
                    "${Fmt.decimals(pkg.minRiskPct, 1)}–${Fmt.decimals(pkg.maxRiskPct, 1)}%",
                    modifier = Modifier.weight(1f), valueColor = c, sub = "per trade",
                )
                StatTile(
                    "Max risk / trade",
                    Money.rupees(maxLossPerTrade),
                    modifier = Modifier.weight(1f), valueColor = fxBear,
                    sub = "at ${Fmt.decimals(exampleRisk, 1)}%",
                )
                StatTile(
                    "Daily budget",
                    Money.rupees(dailyBudget),
                    modifier = Modifier.weight(1f), valueColor = fxGold,
                    sub = Fmt.pct(pkg.defaultDailyBudgetPct, 0),
                )
            }

            Spacer(Modifier.height(8.dp))

            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatTile("AI activity", pkg.activityLevel, modifier = Modifier.weight(1f))
                StatTile(
                    "Trades / day", "${pkg.defaultMaxTradesPerDay}",
                    modifier = Modifier.weight(1f), sub = pkg.tradeFrequencyLabel.take(22),
                )
                StatTile("Max open", "${pkg.defaultMaxOpenPositions}", modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(14.dp))

            // Features
            SectionTitle("Your agent includes")
            Spacer(Modifier.height(6.dp))
            // Each feature string gets its own bullet row, so an empty list leaves only the
            // section title.
            for (f in pkg.features) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 6dp top padding moves the 4dp dot down so it sits beside the first line
                    // of the 20sp-line-height text instead of at its top edge.
                    Box(Modifier.padding(top = 6.dp).size(4.dp).clip(CircleShape).background(c))
                    Text(f, Modifier.padding(start = 8.dp), color = fxMuted, fontSize = 13.sp, lineHeight = 20.sp)
                }
            }

            Spacer(Modifier.height(14.dp))

            // Performance placeholder: results appear once the user's own
            // simulated trades have been recorded.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(fxSurfaceAlt)
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Pill("NO VERIFIED HISTORY YET", fxGold, fontSize = 8)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "Performance history is building. KAVIX will show results here once your own simulated trades have been recorded.",
                    color = fxFaint, fontSize = 12.5.sp, lineHeight = 18.sp,
                )
            }

            Spacer(Modifier.height(14.dp))

            // Start Demo CTA
            Button(
                onClick = onStartDemo,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = c, contentColor = fxBackground,
                ),
            ) {
                Text(
                    if (isActive) "ACTIVE DEMO — ${pkg.displayName}" else "START DEMO — ${pkg.displayName}",
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            // This line appears under every card, whether or not it is active.
            Text(
                "Simulated account — no real funds involved.",
                Modifier.fillMaxWidth(), color = fxFaint, fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun PackagesHeader(allocatedCapitalInr: Double) {
    Column {
        Text("Choose your agent", color = fxText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Every figure below is worked out from your allocated capital of ${Money.rupees(allocatedCapitalInr)}. " +
                "You can tune risk and limits before anything is activated.",
            color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp,
        )
    }
}

@Composable
private fun PackagesScreenFooter() {
    SimulationFootnote(Modifier.padding(top = 4.dp, bottom = 8.dp))
}
