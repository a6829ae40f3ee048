package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.AutopilotAgent
import com.sellatia.trader.data.AutopilotEvent
import com.sellatia.trader.data.BeltInfo
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerPositionPreview
import com.sellatia.trader.data.KavixFigures
import com.sellatia.trader.data.LiveTradesRules
import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

/* Pieces of the client pages that need no client state: figures, rows, cards and their words. */

/** The deposit currency nested money formats fall back to; null outside a record card. */
val localCashCurrency = compositionLocalOf<String?> { null }

/** The shown account's headline figures: the demo's in the demo view, the broker's otherwise. */
data class Figures(
    val balance: String?,
    val equity: String?,
    val open: Int?,
    val currency: String?,
    /** What the figures still wait for (a broker reading, the demo); null once they are read. */
    val waitingFor: String?,
)

/** A labelled money figure in a card; "No reading yet" while the figures wait. */
@Composable
internal fun FiguresCard(figures: Figures, label: String, value: String?) {
    Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = fxMuted, fontSize = 13.sp)
        Text(
            if (figures.waitingFor != null) "No reading yet" else cash(value, figures.currency),
            color = fxText, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "Balance ${cash(figures.balance, figures.currency)} · ${figures.open ?: "—"} open",
            color = fxMuted, fontSize = 12.5.sp,
        )
    }
}

/** "j•••@mail.com": the first letter of the name and the whole domain. */
internal fun maskIdentityEmail(email: String?): String? {
    val at = email?.indexOf('@')?.takeIf { it > 0 } ?: return email
    return email.first() + "•••" + email.substring(at)
}

/** The identity-verification status in words. */
internal fun verificationWord(status: String?): String = when (status) {
    null, "", "NOT_STARTED" -> "Not started"
    "DRAFT" -> "In progress"
    "SUBMITTED", "UNDER_REVIEW", "PENDING" -> "In review"
    "MORE_INFO_REQUIRED" -> "More info needed"
    "APPROVED", "VERIFIED" -> "Verified"
    "REJECTED" -> "Rejected"
    else -> status.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** What the AI may do on the account, and what stops it. */
internal fun deriveAiUiTruth(connection: BrokerConnection?, agentStatus: String?): AiUiTruth {
    val capability = connection?.kavixExecutionCapability ?: "NONE"
    val blockers = buildList {
        if (connection == null) add("No MT5 account linked")
        if (connection != null && !connection.terminalConnected) add("MT5 terminal offline")
        if (connection?.killSwitch == true) add("Emergency stop is on")
        if (connection != null && capability != "AUTO_AUTHORIZED" && capability != "MANUAL_AUTHORIZED") {
            add("Automatic trading is not authorized")
        }
        if (agentStatus == "HALTED") add("Autopilot was halted")
    }
    val mode = when {
        connection == null -> "NOT_CONNECTED"
        agentStatus == "HALTED" -> "HALTED"
        blockers.isNotEmpty() -> "NOT_AUTHORIZED"
        agentStatus == "ACTIVE" -> "ACTIVE"
        else -> "STANDBY"
    }
    return AiUiTruth(connection != null, mode, capability, blockers)
}

/** One open broker position: title, prices and levels, P/L and its risk against its target. */
@Composable
internal fun PositionRow(position: BrokerPositionPreview, currency: String?) {
    val pnl = position.profit?.toDoubleOrNull()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(LiveTradesRules.title(position), Modifier.weight(1f), color = fxText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                LiveTradesRules.money(position.profit, currency) ?: "—",
                color = if (pnl == null || pnl == 0.0) fxText else if (pnl > 0) fxBull else fxBear,
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
        }
        LiveTradesRules.prices(position)?.let { Text(it, color = fxMuted, fontSize = 12.5.sp) }
        Text(LiveTradesRules.levels(position), color = fxMuted, fontSize = 12.5.sp)
        PositionRiskRewardLine(position, currency)
    }
}

/** The risk rows as the body of the risk group. */
internal fun CleanAutopilotRiskBody(
    packName: String?,
    onOpenRisk: () -> Unit,
    pack: RiskPack?,
    agent: AutopilotAgent?,
    packCurrency: String?,
    weeklyPct: String?,
): @Composable ColumnScope.() -> Unit = { CleanAutopilotRiskRows(packName, onOpenRisk, pack, agent, packCurrency, weeklyPct) }

/** A row of quick-action tiles; each tile may anchor a tour mark. */
@Composable
internal fun QuickTiles(tiles: List<QuickTile>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        tiles.forEach { tile ->
            Box(Modifier.weight(1f).then(tile.mark?.let { Modifier.coachMark(it) } ?: Modifier)) {
                QuickAction(tile.icon, tile.label, tile.onClick)
            }
        }
    }
}

/** One autopilot event: what happened, on which symbol, when. */
@Composable
internal fun AiActivityRow(event: AutopilotEvent) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Outlined.Radar, null, Modifier.size(18.dp), fxAccent)
        Column(Modifier.weight(1f)) {
            Text(
                listOfNotNull(event.type.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }, event.symbol).joinToString(" · "),
                color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(event.detail, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        Text(clockTime(event.createdAt), color = fxMuted, fontSize = 12.sp)
    }
}

/** One broker-AI activity item as a card: when, what stage, what it found. */
@Composable
internal fun EventCard(at: String, title: String, body: String) {
    Column(Modifier.webCard(14.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(localStamp(at) ?: at, color = fxMuted, fontSize = 12.sp)
        Text(title, color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}

/** Display names of the symbols KAVIX trades most. */
internal val SYMBOL_NAMES = mapOf(
    "XAUUSD" to "Gold", "XAGUSD" to "Silver", "EURUSD" to "Euro / US dollar", "GBPUSD" to "Pound / US dollar",
    "USDJPY" to "US dollar / Yen", "AUDUSD" to "Australian dollar / US dollar", "USDCAD" to "US dollar / Canadian dollar",
    "USDCHF" to "US dollar / Swiss franc", "NZDUSD" to "New Zealand dollar / US dollar", "EURJPY" to "Euro / Yen",
    "GBPJPY" to "Pound / Yen", "EURGBP" to "Euro / Pound", "BTCUSD" to "Bitcoin", "ETHUSD" to "Ether",
)

/** What the home state cards do when tapped. */
data class HomeCardActions(
    val onChoosePlan: () -> Unit,
    val onConnect: () -> Unit,
    val onTurnOnAutopilot: () -> Unit,
    val onCheckActivation: () -> Unit,
    val onOpenSupport: () -> Unit,
)

/** "Good morning" before noon, "Good afternoon" until six, then "Good evening". */
internal fun greeting(hour: Int): String = when (hour) {
    in 5..11 -> "Good morning"
    in 12..17 -> "Good afternoon"
    else -> "Good evening"
}

/** A price tile of the belt: symbol, bid coloured by its last tick, and the spread. */
@Composable
internal fun BeltPrice(quote: SliderQuote, direction: Int, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(14.dp)).background(fxSurfaceAlt).border(1.dp, fxBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(quote.name, color = fxMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(
            quote.bid,
            color = when { direction > 0 -> fxBull; direction < 0 -> fxBear; else -> fxText },
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
        quote.spread?.let { Text("Spread $it", color = fxMuted, fontSize = 11.sp) }
    }
}

/** An information chip of the belt: the brand line, the plan or the risk figure. */
@Composable
internal fun BeltInfoChip(info: BeltInfo, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(14.dp)).background(fxAccent.copy(alpha = 0.10f))
            .border(1.dp, fxAccent.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(info.label, color = fxAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(info.value, color = fxText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One open demo position: symbol and side, size and entry, and its floating P/L. */
@Composable
internal fun DemoPositionRow(position: OpenPosition, currency: String, divider: Boolean) {
    val pnl = position.floatingPnl?.toDoubleOrNull()
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${position.symbol} ${position.side}", color = fxText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "${position.openQuantity} lot · entry ${position.averageEntryPrice}" +
                    (position.stopLoss?.let { " · SL $it" } ?: ""),
                color = fxMuted, fontSize = 12.sp,
            )
        }
        Text(
            KavixFigures.money(position.floatingPnl, currency) ?: "—",
            color = if (pnl == null || pnl == 0.0) fxText else if (pnl > 0) fxBull else fxBear,
            fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
    }
    if (divider) Rule()
}

/** The performance periods offered, in days, with their chip labels. */
internal val RANGES = listOf(7 to "7 days", 30 to "30 days", 90 to "90 days", 365 to "1 year")
