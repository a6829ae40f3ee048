/*
 * Renders the Performance page as a column section: a heading, account and period chips that
 * report taps back through callbacks, then exactly one body chosen by a `when` over sign-in,
 * account link, loading and trade-count state. The caller owns all state; chip taps only call
 * onSelectView or onPeriod, and onLoad is the retry path after a load error. A demo disclaimer
 * follows the body when the demo view has a report with closed trades.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AccountViews
import com.sellatia.trader.data.HomeRecords
import com.sellatia.trader.data.PerformanceReport
import com.sellatia.trader.data.LinkedAccount
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxMuted

/** The web "Performance" page: account and period chips, then [PerformanceBody] or an
 *  empty, loading or error state. */
@Composable
internal fun ColumnScope.WebPerformanceSection(
    state: ClientState,
    demoView: Boolean,
    report: PerformanceReport?,
    view: AccountView,
    onSelectView: (AccountView) -> Unit,
    onPeriod: (Int) -> Unit,
    onLoad: () -> Unit,
) {
    Box(appear(Modifier, 0)) { WebHeading("Performance", AccountViews.performanceIntro(view)) }

    // Which record, then how far back.
    Column(appear(Modifier, 1), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Guests get no account chips. The selected index follows list order (REAL is 0, DEMO is
        // 1), and the same list maps a tapped index back to its AccountView.
        if (!state.isGuest) {
            WebChips(
                options = listOf("MT5 account", "KAVIX demo"),
                selected = listOf(AccountView.REAL, AccountView.DEMO).indexOf(view),
                onSelect = { onSelectView(listOf(AccountView.REAL, AccountView.DEMO)[it]) },
            )
        }
        // The selected chip is the RANGES entry whose day count equals state.performanceDays. An
        // unmatched count gives -1 from indexOfFirst, which is coerced to 0, so the first chip
        // shows as selected. A tap passes that entry's day count to onPeriod.
        WebChips(
            options = RANGES.map { it.second },
            selected = RANGES.indexOfFirst { it.first == state.performanceDays }.coerceAtLeast(0),
            onSelect = { onPeriod(RANGES[it].first) },
        )
        // The open-positions note needs a loaded report and either the demo view or a live linked
        // connection.
        if (report != null && (demoView || state.linkedConnection != null)) {
            Text(
                "${report.openPositions} position(s) still open — those are not counted here.", color = fxMuted,
                fontSize = 13.sp,
            )
        }
    }

    when {
        // Branches are tried top to bottom, so account and link states win over any loaded report.
        // For example, a guest always sees the sign-in card, whatever report holds.
        state.isGuest -> EmptyCard(
            "Sign in to see your record",
            "Create your free account or sign in: every closed trade on your MT5 account and your KAVIX Terminal demo shows here.",
        )
        demoView && state.demo == null -> EmptyCard(
            "No demo account yet",
            "Start the free demo on Home and its closed trades appear here.",
        )
        !demoView && state.link is LinkedAccount.None -> EmptyCard(
            "No account connected",
            "Connect your MT5 account and your closed trades appear here.",
            action = { connectAccountAction(state, onSelectView) },
        )
        !demoView && state.link is LinkedAccount.Connecting -> EmptyCard(
            "Connecting your MT5 account…",
            "Your closed trades appear here once the account is connected.",
        )
        // A linked account whose own record is not known shows no other account's trades.
        !demoView && state.recordUnknown ->
            EmptyCard(HomeRecords.REAL_TITLE, AccountViews.RECORD_UNKNOWN)
        // An error shows only while no report is loaded. If a report exists, it stays on screen
        // instead.
        report == null && state.performanceError != null -> Column(
            Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(state.performanceError, color = fxBear, fontSize = 15.sp)
            WebButton("Try again", primary = false, onClick = onLoad)
        }
        // With neither a report nor an error, four loading placeholders show, and the second one
        // is taller (240dp against 76dp).
        report == null -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            repeat(4) { i -> Skeleton(height = if (i == 1) 240.dp else 76.dp) }
        }
        // From here on, report is non-null because both null cases are handled above. Demo and
        // real views get different empty wording.
        report.closedTrades == 0 && demoView -> EmptyCard(
            "No closed demo trades yet",
            "KAVIX AI trades your demo on the KAVIX servers. Each trade it closes shows here " +
                "— the same history as in KAVIX Terminal.",
        )
        report.closedTrades == 0 -> EmptyCard(
            "No closed trades yet",
            "Close a trade from the trading workspace and your record starts here.",
        )
        else -> PerformanceBody(
            report,
            currentBalance = if (demoView) state.demo?.balance?.toDoubleOrNull()
            else state.linkedConnection?.figures?.balance?.toDoubleOrNull(),
        )
    }
    // The disclaimer sits outside the `when` and shows under the demo view only when its report
    // has at least one closed trade.
    if (demoView && report != null && report.closedTrades > 0) {
        Text("Demo results are not a promise of real results.", color = fxMuted, fontSize = 12.sp)
    }
}
