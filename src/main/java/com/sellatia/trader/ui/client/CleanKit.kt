package com.sellatia.trader.ui.client

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.Cash
import com.sellatia.trader.data.HomeTile
import com.sellatia.trader.data.LiveTradesRules
import com.sellatia.trader.data.RiskReward
import com.sellatia.trader.ui.MeterBar
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBrandInk
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

/* Pieces of the clean (inset-list) client screens, and their text formats. */

/** Money text for [currency]; "—" for a blank or unparseable [value]. */
fun cash(value: String?, currency: String?, signed: Boolean = false): String = Cash.format(value, currency, signed)

/** A percent string without trailing zeros: "1.50" → "1.5%". */
fun pctText(value: String): String = RiskReward.pct(value)

/** ISO instant → "HH:mm" in the device zone; unparseable text is shown as given. */
fun clockTime(iso: String): String = LiveTradesRules.clock(iso) ?: iso

/** ISO instant → "12 Apr, 08:30" in the device zone. */
fun shortDate(iso: String): String = ClientFormat.timestamp(iso)

/** ISO instant → full local date and time, or null when absent or unparseable. */
fun localStamp(iso: String?): String? = iso?.let { LiveTradesRules.stamp(it) }

/** Full-width action: solid accent, outlined, or red when [destructive]. */
@Composable
fun WideButton(label: String, onClick: () -> Unit, outlined: Boolean = false, destructive: Boolean = false, enabled: Boolean = true) {
    val tone = if (destructive) fxBear else fxAccent
    KitButton(label, onClick, Modifier.fillMaxWidth(), if (outlined) null else tone, if (outlined) tone else if (destructive) Color.White else fxBrandInk, enabled)
}

/** Segmented control: one capsule per option, the [selected] one raised. */
@Composable
fun Segmented(options: List<String>, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.clip(RoundedCornerShape(10.dp)).background(fxSurfaceAlt).padding(2.dp)) {
        options.forEach { option ->
            val on = option == selected
            Text(
                option,
                Modifier.weight(1f).pressable(RoundedCornerShape(8.dp)) { onSelect(option) }
                    .background(if (on) fxSurface else Color.Transparent).padding(vertical = 6.dp),
                color = if (on) fxText else fxMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1,
            )
        }
    }
}

/** Titled switch row with a muted [subtitle]. */
@Composable
fun ToggleRow(title: String, subtitle: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = fxText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        Switch(checked, onChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = fxAccent, checkedThumbColor = fxBrandInk))
    }
}

/** A limit's label and value over a meter of the used [fraction], when known. */
@Composable
fun LimitRow(label: String, value: String, fraction: Float?, accent: Color = fxAccent) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = fxText, fontSize = 15.sp)
            Text(value, color = fxMuted, fontSize = 14.sp)
        }
        fraction?.let { MeterBar(it, accent) }
    }
}

/** A status tile as a row: gold when amber, muted otherwise. */
@Composable
fun TileRow(label: String, tile: HomeTile) {
    val tone = if (tile.amber) fxGold else fxMuted
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = fxText, fontSize = 15.sp)
        Box(Modifier.padding(end = 6.dp).size(6.dp).background(tone, CircleShape))
        Text(tile.text, color = tone, fontSize = 14.sp)
    }
}

/** Five-by-five pixel glyphs; each row of the pattern is one line of cells. */
enum class GlyphKind(val rows: List<String>) {
    Fill(listOf("01110", "11111", "11111", "11111", "01110")),
    Spark(listOf("00100", "01110", "11111", "01110", "00100")),
    Shield(listOf("11111", "11111", "11111", "01110", "00100")),
}

@Composable
fun PixelGlyph(kind: GlyphKind, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val cell = size.minDimension / 5
        kind.rows.forEachIndexed { y, row ->
            row.forEachIndexed { x, bit ->
                if (bit == '1') drawRect(color, Offset(x * cell, y * cell), Size(cell * 0.86f, cell * 0.86f))
            }
        }
    }
}

/** Row icons of the account list, drawn as brand tiles. */
enum class Mark(val icon: ImageVector) {
    ACCOUNT(Icons.Outlined.AccountCircle),
    CONNECT(Icons.Outlined.Link),
    WALLET(Icons.Outlined.AccountBalanceWallet),
    DOCUMENT(Icons.Outlined.Description),
    SHIELD(Icons.Outlined.Shield),
}

@Composable
fun BrandGlyph(mark: Mark, modifier: Modifier = Modifier) {
    Box(modifier.clip(RoundedCornerShape(7.dp)).background(Brand.Green), contentAlignment = Alignment.Center) {
        Icon(mark.icon, null, Modifier.padding(4.dp), Brand.Ink)
    }
}
