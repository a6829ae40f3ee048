/*
 * Composable pieces for a searchable broker picker, a server picker and a support footer. Search
 * text is held by the caller: each list gets it as `search`, reports edits through `onSearch`,
 * filters on every recomposition and hands the tapped item to `onChoose`. `PickerRow` and
 * `InitialsTile` give both lists the same row layout and name-tinted monogram. None of these
 * functions wraps its output in its own container; each emits several siblings, so callers must
 * place them inside a vertical layout such as a `Column` for them to stack.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.ConnectBroker
import com.sellatia.trader.data.ConnectServer
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.interFamily

// ── Shared picker building blocks ──

@Composable
fun PickerSearch(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    // Stateless field: the text shown is whatever `value` the caller passes back after
    // `onValueChange`.
    Row(
        Modifier.fillMaxWidth()
            .background(fxSurfaceAlt, RoundedCornerShape(9.dp))
            .border(1.dp, fxBorder, RoundedCornerShape(9.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("\u2315", Modifier.padding(end = 9.dp), color = fxMuted, fontSize = 17.sp)
        Box(Modifier.weight(1f)) {
            // The placeholder sits underneath the text field in the same `Box`. `BasicTextField`
            // draws no background, so the hint shows through, but only while `value` is empty.
            if (value.isEmpty()) Text(placeholder, fontSize = 15.sp, color = fxFaint)
            BasicTextField(
                value = value, onValueChange = onValueChange, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = fxText, fontSize = 15.sp, fontFamily = interFamily),
                cursorBrush = SolidColor(fxAccent),
            )
        }
        // The clear glyph appears only when there is text. Tapping it sends "" through the same
        // callback, so the caller's state resets exactly as if the user had deleted the text.
        if (value.isNotEmpty()) Text("\u2715", Modifier.clickable { onValueChange("") }
            .padding(start = 8.dp), color = fxMuted, fontSize = 15.sp)
    }
}

/** Initials tile tinted by a hash of the name — same monogram everywhere a broker/server is named. */
@Composable
fun InitialsTile(name: String, size: Int = 38) {
    val palette = listOf(fxAccent, fxBull, fxGold, Color(0xFF9B8CFF), Color(0xFF4FC3F7), Color(0xFFFF8A65))
    // The tint index is the sum of the character codes modulo the palette size. Adding the size
    // and taking the modulo again keeps the index non-negative even if the Int sum overflows to a
    // negative value. For example, "AB" gives 65 + 66 = 131, and 131 % 6 = 5, so it uses the last
    // palette entry.
    val tint = palette[((name.sumOf { it.code }) % palette.size + palette.size) % palette.size]
    // Splits on spaces, hyphens and underscores and keeps the first letter of the first two
    // non-blank parts, so "Blue-Sky Markets" becomes "BS". An empty name, or one made only of
    // separators, falls back to "?".
    val initials = name.trim().split(" ", "-", "_").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifBlank { "?" }
    // The tile is `size` dp square and its text is 36% of that in sp, so the default 38 gives
    // about 13.7sp.
    Box(
        Modifier.size(size.dp)
            .background(tint.copy(alpha = 0.15f), RoundedCornerShape(9.dp))
            .border(1.dp, tint.copy(alpha = 0.35f), RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center,
    ) { Text(initials, color = tint, fontSize = (size * 0.36f).sp, fontWeight = FontWeight.Black) }
}

/** One row in a picker list. */
@Composable
private fun PickerRow(title: String, subtitle: String, trailing: @Composable () -> Unit,
                      tileName: String, onClick: () -> Unit) {
    // `clickable` comes before `padding`, so the padded area also responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp, horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialsTile(tileName)
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = fxText)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, fontSize = 13.sp, color = fxMuted)
        }
        trailing()
        Text("\u203a", Modifier.padding(start = 9.dp), color = fxFaint, fontSize = 19.sp)
    }
    // The divider is a sibling emitted after the `Row` rather than inside it. Every row, including
    // the last, gets one, and it only lands below the row when the caller lays children out
    // vertically.
    Box(Modifier.fillMaxWidth().height(1.dp).background(fxBorder.copy(alpha = 0.55f)))
}

/** Searchable broker list (the data-driven picker). [emptyDetail] explains an empty, unsearched
 *  catalogue. */
@Composable
fun BrokerPickerList(brokers: List<ConnectBroker>, search: String, onSearch: (String) -> Unit,
                     onChoose: (ConnectBroker) -> Unit, emptyDetail: String) {
    PickerSearch(search, "Find broker", onSearch)
    Spacer(Modifier.height(12.dp))
    val q = search
    // Matching ignores case and checks both name and code. A blank or whitespace-only query shows
    // every broker, while a non-blank query is matched untrimmed.
    val shown = brokers.filter { q.isBlank() || it.name.contains(q, true) || it.code.contains(q, true) }
    // An empty result has two causes: with a blank query the catalogue itself is empty and the
    // caller's `emptyDetail` explains why; otherwise the message echoes the query and suggests
    // clearing it.
    if (shown.isEmpty()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The headline and the detail text below both branch on the same `q.isBlank()` test.
            Text(
                if (q.isBlank()) "No brokers yet" else "No broker matches \"$q\"",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = fxText,
            )
            Text(
                if (q.isBlank()) emptyDetail
                else "Check the spelling, or clear the search to see every broker.",
                fontSize = 13.sp, color = fxMuted,
            )
        }
    } else shown.forEach { b ->
        PickerRow(
            title = b.name, subtitle = b.code,
            trailing = { Text("${b.serverCount}", fontSize = 13.sp, color = fxMuted,
                              fontFamily = interFamily, style = KavixType.tabular) },
            tileName = b.name, onClick = { onChoose(b) },
        )
    }
}

/** Server list with a search once a broker has many servers. */
@Composable
fun ServerPickerList(servers: List<ConnectServer>, search: String,
                     onSearch: (String) -> Unit, onChoose: (ConnectServer) -> Unit) {
    // The search field appears only when there are more than six servers. The filter below still
    // applies `search` whether or not the field is shown.
    if (servers.size > 6) {
        PickerSearch(search, "Find server", onSearch)
        Spacer(Modifier.height(12.dp))
    }
    val q = search
    val shown = servers.filter { q.isBlank() || it.name.contains(q, true) }
    if (shown.isEmpty()) {
        Text("No server matches \"$q\".", fontSize = 13.sp, color = fxMuted,
             modifier = Modifier.padding(vertical = 20.dp))
    } else shown.forEach { s ->
        val isReal = s.kind.equals("REAL", true)
        // `kind` is compared ignoring case. "REAL" gets a gold badge and real-account subtitle,
        // "DEMO" gets the demo subtitle, and any other kind reads "MT5 server". Every non-real
        // kind uses the accent colour, and the badge shows `kind` uppercased.
        PickerRow(
            title = s.name,
            subtitle = if (isReal) "Real account server" else
                       if (s.kind.equals("DEMO", true)) "Demo account server" else "MT5 server",
            trailing = {
                Box(
                    Modifier.background((if (isReal) fxGold else fxAccent).copy(alpha = 0.14f),
                                        RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) { Text(s.kind.uppercase(), color = if (isReal) fxGold else fxAccent,
                         style = KavixType.eyebrow) }
            },
            tileName = s.name, onClick = { onChoose(s) },
        )
    }
}

/** The "can't find your broker" footer. */
@Composable
fun CantFindFooter(onContactSupport: () -> Unit) {
    // The spacer separates the footer from whatever list the caller placed above it.
    Spacer(Modifier.height(18.dp))
    // The whole bordered box is the tap target for `onContactSupport`; the label inside is not
    // separately clickable.
    Box(
        Modifier.fillMaxWidth()
            .background(fxSurface, RoundedCornerShape(9.dp))
            .border(1.dp, fxBorder, RoundedCornerShape(9.dp))
            .clickable(onClick = onContactSupport)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("CAN'T FIND YOUR BROKER?", color = fxAccent, style = KavixType.eyebrow)
    }
    Spacer(Modifier.height(6.dp))
    // The explanatory text sits outside the clickable box, so tapping it does nothing.
    Text(
        "Tell us who you trade with. KAVIX connects through your own MT5 terminal, so most " +
            "brokers can be added — we will confirm yours.",
        fontSize = 13.sp, color = fxMuted, modifier = Modifier.padding(horizontal = 2.dp),
    )
}
