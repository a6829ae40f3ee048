/*
 * Renders one AI activity entry as a row, with a small tinted "AI" badge on the left and a column
 * on the right that stacks stage and status, then the summary, then the occurrence time
 * unformatted.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.data.BrokerAiActivityItem
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

@Composable
fun PremiumAiEventRow(event: BrokerAiActivityItem) {
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    Box(
      modifier = Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(fxAccent.copy(alpha = 0.12f)),
      contentAlignment = Alignment.Center,
    ) {
      Text("AI", color = fxAccent, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
    // Weight 1f gives the text column all the width left after the 34dp badge and 12dp gap, so
    // long summaries wrap.
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Text("${event.stage} / ${event.status}", color = fxText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      Text(event.summary, color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
      Text(event.occurredAt, color = fxMuted, fontSize = 12.sp)
    }
  }
}
