/*
 * Emits one EventCard per activity item, in list order, inside the caller's column.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.sellatia.trader.data.BrokerAiActivityItem

@Composable
fun ColumnScope.PremiumEventCards(events: List<BrokerAiActivityItem>) {
  // A null modelVersion drops its suffix, so summary "X" with dataSource "feed" gives "X / feed".
  events.forEach { event -> EventCard(event.occurredAt, "${event.stage} / ${event.status}", "${event.summary} / ${event.dataSource}${event.modelVersion?.let { " / $it" } ?: ""}") }
}
