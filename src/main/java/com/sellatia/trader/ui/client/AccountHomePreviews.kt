/*
 * Builds fixed, in-memory client states for five preview screens and passes each one to a
 * caller-supplied shell composable, along with the tab to show. Shared sample values feed
 * signedIn, which assembles every signed-in ClientState: the user, two market rows, a sandbox
 * practice account with its demo state, and two connected rows built by row. Render maps a screen
 * key to one of these states. A key that is not in its when branches renders nothing.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composable
import com.sellatia.trader.ClientState
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AuthUser
import com.sellatia.trader.data.CurrentSubscription
import com.sellatia.trader.data.DemoState
import com.sellatia.trader.data.MetaApiConnectionRow
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.TradingAccountSummary

/**
 * Demo-scenario renderers for the **Account tab** (on Profile), the **Home** variants (real,
 * MT5 demo and trial) and the **guest** Home.
 */
object AccountHomePreviews {

    /**
     * Lists exactly the keys that Render's when matches, so the two must be kept in step; a key
     * listed here but missing from the when makes Render do nothing.
     */
    val screens: Set<String> = setOf("187-home-real", "187-home-mt5demo", "187-account", "187-guest", "187-home-trial")

    /**
     * Sample signed-in user shared by every signed-in scenario; the guest branch in Render does
     * not use it.
     */
    private val user = AuthUser(
        id = "u-preview", email = "client@example.com",
        status = "ACTIVE", emailVerified = true,
    )

    /**
     * Two quote rows with prices kept as strings; the guest and signed-in scenarios share them.
     */
    private val markets = listOf(
        MobileMarketRow(symbol = "EURUSD", displayName = "EUR/USD", assetClass = "FOREX", bid = "1.16398", ask = "1.16406", spread = "0.00008", marketOpen = true),
        MobileMarketRow(symbol = "XAUUSD", displayName = "Gold / US Dollar", assetClass = "METAL", bid = "4394.34", ask = "4394.62", spread = "0.28", marketOpen = true),
    )

    // The sandbox practice account and its demo mirror.
    private val practice = TradingAccountSummary(id = "t-practice", accountNumber = "KX10384", environment = "SANDBOX", currency = "USD", leverage = 100, status = "ACTIVE", createdAt = "2026-10-20T10:00:00.000Z")
    /**
     * Starts from DemoState.of with the practice account and two nulls, then copy overrides only
     * the figures listed, leaving the other fields as of produced them.
     */
    private val demo = DemoState.of(practice, null, null).copy(equity = "10482.30", balance = "10495.10", floatingPnl = "12.80", openPositions = 1, agentStatus = "ACTIVE", watching = 4, timeframe = "15m")

    /**
     * Every signed-in scenario gets this same plan with only status varying ("ACTIVE" or "TRIAL").
     * Because accountsUsed equals accountsAllowed (2 of 2), the sample plan has no free account
     * slot.
     */
    private fun plan(status: String): CurrentSubscription = CurrentSubscription(
        planCode = "GOLD_INTRADAY", planName = "KAVIX Gold Intraday", status = status,
        billingAvailable = false, note = "",
        accountsAllowed = 2, accountsUsed = 2,
        maxRiskPerTradePct = 1.0,
    )

    // A connected REAL MT5 account.
    private val realRow = row("m-real", kind = "REAL", login = "81••••67", balance = "2540.18", equity = "2552.40", broker = "Exness", server = "Exness-MT5Real8")
    // A connected MT5 DEMO account.
    private val demoRow = row("m-demo", kind = "DEMO", login = "41••••92", balance = "10000.00", equity = "10000.00", broker = "Exness", server = "Exness-MT5Trial6")

    /**
     * prefer should be the id of one of the two rows in directConnections ("m-real" or "m-demo")
     * so that the preferred connection matches a listed row. account defaults to AccountView.REAL,
     * and no branch in Render overrides it. unread defaults to 0, and only the real-home scenario
     * sets it to 1. Both loaded flags are true.
     */
    private fun signedIn(
        status: String,
        prefer: String,
        account: AccountView = AccountView.REAL,
        unread: Int = 0,
    ): ClientState = ClientState(
        phase = SessionPhase.SIGNED_IN,
        user = user,
        subscription = plan(status),
        markets = markets,
        account = practice,
        directConnections = listOf(realRow, demoRow),
        demo = demo,
        accountView = account,
        preferredConnectionId = prefer,
        directConnectionsLoaded = true,
        brokerConnectionsLoaded = true,
        // Unread message count.
        supportUnread = unread,
    )

    /**
     * Renders the requested scenario inside [shell], or does nothing for a screen this owner
     * doesn't cover.
     */
    @Composable
    @Suppress("UnusedParameter", "LongMethod")
    fun Render(
        screen: String,
        shell: @Composable (ClientState, ClientTab, Boolean) -> Unit,
    ) {
        // Every branch passes false as the third shell argument. The guest branch builds its
        // ClientState directly, with no user, subscription, account or connections, so those
        // fields keep their constructor defaults.
        when (screen) {
            // Home with the REAL connection preferred and one unread message.
            "187-home-real" -> shell(signedIn("ACTIVE", realRow.id, unread = 1), ClientTab.HOME, false)
            // Home with the MT5 Demo connection preferred.
            "187-home-mt5demo" -> shell(signedIn("ACTIVE", demoRow.id), ClientTab.HOME, false)
            // Account tab (inside Profile) with a connected REAL MT5 account.
            "187-account" -> shell(signedIn("ACTIVE", realRow.id), ClientTab.PROFILE, false)
            // Guest (signed out) Home.
            "187-guest" -> shell(
                ClientState(phase = SessionPhase.GUEST, markets = markets, directConnectionsLoaded = true, brokerConnectionsLoaded = true),
                ClientTab.HOME,
                false,
            )
            // Home with a TRIAL subscription.
            "187-home-trial" -> shell(
                signedIn("TRIAL", realRow.id),
                ClientTab.HOME,
                false,
            )
        }
    }

    /**
     * Builds a connected row whose tradingAccountId is "t-" plus id, so "m-real" yields
     * "t-m-real". Its label joins broker and server with a middle dot. Every other field is fixed:
     * CONNECTED status, USD, leverage 500, floating P&L of zero, snapshot age of 4 seconds, and
     * not stale.
     */
    private fun row(
        id: String, kind: String, login: String,
        balance: String, equity: String, broker: String, server: String,
    ) = MetaApiConnectionRow(
        id = id, status = "CONNECTED", label = "$broker · $server",
        accountKind = kind, currency = "USD",
        balance = balance, tradingAccountId = "t-$id", bound = true,
        autopilotStatus = "ACTIVE", hasRiskProfile = true, realActivationRequired = false,
        brokerName = broker, serverName = server,
        loginMasked = login, leverage = 500, equity = equity, floatingPnl = "0.00",
        lastSnapshotAt = "2026-11-07T10:00:00Z", ageSeconds = 4,
        stale = false, executionCapability = "AUTO_AUTHORIZED",
    )
}
