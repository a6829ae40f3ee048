package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellatia.trader.data.AutopilotEvent

/** The recent-activity rows wrapped in a rule-divided inset card. */
@Composable
internal fun ColumnScope.CleanAutopilotEventList(events: List<AutopilotEvent>) {
    InsetGroup {
        events.forEachIndexed { index, event ->
            if (index > 0) Rule()
            AiActivityRow(event)
        }
    }
}
