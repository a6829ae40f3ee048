/*
 * Passes every constructor value unchanged to CleanAutopilotRiskBody and uses that body as the
 * content of the risk section.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.RiskPack

/** The risk section's content, wrapped in an [InsetGroup]. */
internal class CleanAutopilotRiskGroup(
    private val packName: String,
    private val onOpenRisk: () -> Unit,
    private val pack: RiskPack,
    private val agent: AutopilotAgent?,
    private val packCurrency: String,
    private val weeklyPct: String,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(section: ColumnScope) {
        // A new body is built on each recomposition, so it always reflects the current pack, agent
        // and percentage values.
        InsetGroup(content = CleanAutopilotRiskBody(packName, onOpenRisk, pack, agent, packCurrency, weeklyPct))
    }
}
