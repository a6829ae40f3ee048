package com.sellatia.trader.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.ui.graphics.vector.ImageVector
import com.sellatia.trader.core.UserGuide

/** A destination of the client shell; [guide] is the tour's name for it. AI opens the chat. */
enum class ClientTab(val label: String, val icon: ImageVector, val guide: UserGuide.Tab?) {
    HOME("Home", Icons.Outlined.Home, UserGuide.Tab.HOME),
    MARKETS("Trading", Icons.Outlined.CandlestickChart, UserGuide.Tab.TRADING),
    AUTOPILOT("Autopilot", Icons.Outlined.SmartToy, UserGuide.Tab.AUTOPILOT),
    PORTFOLIO("Performance", Icons.Outlined.QueryStats, UserGuide.Tab.PERFORMANCE),
    PROFILE("Account", Icons.Outlined.Person, UserGuide.Tab.ACCOUNT),
    AI("KAVIX AI", Icons.Outlined.AutoAwesome, null),
}

/** The pager's pages, in order; the bottom bar shows one item for each. */
val primaryClientTabs: List<ClientTab> =
    listOf(ClientTab.HOME, ClientTab.MARKETS, ClientTab.AUTOPILOT, ClientTab.PORTFOLIO, ClientTab.PROFILE)
