package com.sellatia.trader.ui.mt5

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily

// Tapped-price bar: the formatted price, a close control, and the optional stop and target actions.
@Composable
private fun TappedPriceBar(
    tappedPrice: Double,
    decimals: Int,
    onUseAsStop: (() -> Unit)?,
    onUseAsTarget: (() -> Unit)?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = mt5
    Column(
        modifier
            .fillMaxWidth()
            .background(c.header)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the price take the leftover width, which keeps CLOSE at the right
            // edge. The tabular style keeps digit widths fixed as the price changes.
            Text(
                text = price(tappedPrice, decimals),
                color = c.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFamily,
                style = KavixType.tabular,
                modifier = Modifier.weight(1f),
            )
            // clickable comes before padding, so the padded area is also part of the tap target.
            Text(
                text = "CLOSE",
                color = c.dim,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable { onDismiss() }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each action shows only when its callback is non-null. With weight(1f), a single
            // action fills the row and two split it evenly. If both are null the row has no
            // children.
            if (onUseAsStop != null) {
                // background and clickable come before padding, so the 0.18-alpha tint and the tap
                // area cover the whole padded button.
                Box(
                    Modifier
                        .weight(1f)
                        .background(c.bear.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        .clickable { onUseAsStop() }
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "USE AS STOP",
                        color = c.bear,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            if (onUseAsTarget != null) {
                Box(
                    Modifier
                        .weight(1f)
                        .background(c.bull.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        .clickable { onUseAsTarget() }
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "USE AS TARGET",
                        color = c.bull,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
