package com.sellatia.trader

import com.sellatia.trader.core.Candle
import com.sellatia.trader.core.ChartPlan
import com.sellatia.trader.core.SupportAnswer
import com.sellatia.trader.core.SupportContext
import com.sellatia.trader.core.TradeHorizon
import com.sellatia.trader.data.AccountState
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AccountViews
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.AppUpdate
import com.sellatia.trader.data.AuthUser
import com.sellatia.trader.data.AutopilotEvent
import com.sellatia.trader.data.AutopilotSnapshot
import com.sellatia.trader.data.BrokerAiActivityItem
import com.sellatia.trader.data.BrokerAiRisk
import com.sellatia.trader.data.BrokerAiScan
import com.sellatia.trader.data.BrokerAiStrategy
import com.sellatia.trader.data.BrokerAiUniverse
import com.sellatia.trader.data.BrokerCandleContract
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.BrokerPositionPreview
import com.sellatia.trader.data.BrokerQuoteContract
import com.sellatia.trader.data.ChartFeed
import com.sellatia.trader.data.ChatTicket
import com.sellatia.trader.data.ChatMessage
import com.sellatia.trader.data.ClosedTrade
import com.sellatia.trader.data.CurrentSubscription
import com.sellatia.trader.data.DemoAccess
import com.sellatia.trader.data.DemoState
import com.sellatia.trader.data.FilledOrder
import com.sellatia.trader.data.HomeRecordSource
import com.sellatia.trader.data.KavixActivity
import com.sellatia.trader.data.KavixNotification
import com.sellatia.trader.data.KycCase
import com.sellatia.trader.data.LedgerTransactionRow
import com.sellatia.trader.data.LinkedAccount
import com.sellatia.trader.data.MetaApiConnectionRow
import com.sellatia.trader.data.MobileAiPlan
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.OpenPosition
import com.sellatia.trader.data.PaymentState
import com.sellatia.trader.data.PendingOrderPreview
import com.sellatia.trader.data.PerformanceReport
import com.sellatia.trader.data.PlanGate
import com.sellatia.trader.data.PositionsSync
import com.sellatia.trader.data.ProfileDetails
import com.sellatia.trader.data.RealActivation
import com.sellatia.trader.data.RiskChoiceState
import com.sellatia.trader.data.RiskDecision
import com.sellatia.trader.data.RiskPacks
import com.sellatia.trader.data.SessionRow
import com.sellatia.trader.data.SubscriptionPlan
import com.sellatia.trader.data.SupportLimits
import com.sellatia.trader.data.SupportTicket
import com.sellatia.trader.data.TerminalQuote
import com.sellatia.trader.data.TrackRecord
import com.sellatia.trader.data.TraderToday
import com.sellatia.trader.data.TradingAccountSummary
import com.sellatia.trader.data.TradingStyle
import com.sellatia.trader.data.VetoWall
import com.sellatia.trader.data.accountKindWord
import com.sellatia.trader.data.accountLine
import com.sellatia.trader.data.linkedAccount
import com.sellatia.trader.ui.client.ConnectFlowState

// The client-side state: every field the screens read, plus the values derived
// from them, computed in one place.

data class ClientState(
    // ---- session & route ----------------------------------------------------
    val phase: SessionPhase = SessionPhase.RESTORING,
    val user: AuthUser? = null,
    val account: TradingAccountSummary? = null,
    val accountState: AccountState? = null,
    val accountUnavailable: String? = null,

    // ---- activity -----------------------------------------------------------
    val activity: KavixActivity = KavixActivity.IDLE,

    // ---- plan + risk decision -----------------------------------------------
    val plan: MobileAiPlan? = null,
    val planRejectedReason: String? = null,
    val decision: RiskDecision? = null,
    val lastFill: FilledOrder? = null,

    // ---- history (ledger) + position origin sets ----------------------------
    val history: List<ClosedTrade> = emptyList(),
    // Position ids known to have been opened by Kavix.
    val kavixAiPositionIds: Set<String> = emptySet(),
    // Position ids whose origin has already been inspected.
    val positionOriginChecked: Set<String> = emptySet(),

    // ---- plans (subscriptions) ----------------------------------------------
    val plans: List<SubscriptionPlan> = emptyList(),
    val subscription: CurrentSubscription? = null,

    // ---- kavix setup: trading style -> risk pack -> objective ---------------
    val styles: List<TradingStyle> = emptyList(),
    val riskPacks: RiskPacks? = null,
    val riskPacksUnavailable: String? = null,
    val riskChoice: RiskChoiceState? = null,
    // The operator's profit target (percent); pending = being written.
    val objectivePct: Double? = null,
    val objectivePending: Boolean = false,
    // The autopilot snapshot + its event feed; null until loaded.
    val autopilot: AutopilotSnapshot? = null,
    val autopilotUnavailable: String? = null,
    val autopilotEvents: List<AutopilotEvent> = emptyList(),

    // ---- markets & chart ----------------------------------------------------
    val selectedStyle: String? = null,
    val markets: List<MobileMarketRow> = emptyList(),
    val marketsUnavailable: String? = null,
    val selectedSymbol: String? = null,
    val chartTimeframe: String = "1H",
    val candles: List<Candle> = emptyList(),
    val candlesUnavailable: String? = null,
    val chartFeed: ChartFeed? = null,
    // The chart header's own quote; null until one is received.
    val chartQuote: TerminalQuote? = null,

    // ---- trading / journal --------------------------------------------------
    val ticket: ManualTicket? = null,
    val ticketDecision: RiskDecision? = null,

    // ---- pro-mode + transient status ----------------------------------------
    val proMode: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null,

    // ---- sign-in step + demo access -----------------------------------------
    val demoAccess: DemoAccess? = null,
    val signInStep: SignInStep = SignInStep.PASSWORD,
    val codeSentTo: String? = null,

    // ---- live-feed health ---------------------------------------------------
    val feedLive: Boolean = false,
    val feedDetail: String? = null,
    val lastTickAt: Long? = null,

    // ---- the operator's veto wall -------------------------------------------
    val vetoWall: VetoWall? = null,
    val vetoWallUnavailable: String? = null,

    // ---- support (ticket list + detail + the AI question box) ---------------
    val supportTickets: List<SupportTicket>? = null,
    val supportUnavailable: String? = null,
    val supportThread: SupportTicket? = null,
    val supportAnswer: SupportAnswer? = null,
    val supportQuestion: String? = null,

    // ---- notifications ------------------------------------------------------
    val notifications: List<KavixNotification>? = null,
    val unreadNotifications: Int = 0,
    val notificationsUnavailable: Boolean = false,
    val openAlerts: Boolean = false,

    // ---- performance report -------------------------------------------------
    val performance: PerformanceReport? = null,
    val performanceError: String? = null,

    // ---- ledger: transactions + operator identity ---------------------------
    val transactions: List<LedgerTransactionRow>? = null,
    val transactionsError: String? = null,
    val traderToday: TraderToday? = null,
    val kycStatus: String? = null,
    // The performance period (days).
    val performanceDays: Int? = 90,

    // ---- Broker AI ----------------------------------------------------------
    val brokerConnections: List<BrokerConnection> = emptyList(),
    val brokerConnectionsLoaded: Boolean = false,
    val directConnections: List<MetaApiConnectionRow> = emptyList(),
    val directConnectionsLoaded: Boolean = false,
    val brokerAiUniverse: BrokerAiUniverse? = null,
    val brokerMarketQuotes: Map<String, BrokerQuoteContract> = emptyMap(),
    val brokerMarketCandles: BrokerCandleContract? = null,
    val brokerMarketLoading: Boolean = false,
    val brokerMarketError: String? = null,
    val brokerQuoteError: String? = null,
    val brokerAiRisk: BrokerAiRisk? = null,
    val brokerAiScan: BrokerAiScan? = null,
    val brokerAiActivity: List<BrokerAiActivityItem>? = null,
    val brokerAiStrategies: List<BrokerAiStrategy>? = null,
    val brokerAiStrategySource: String? = null,
    val brokerPositions: List<BrokerPositionPreview>? = null,
    val brokerPositionsError: String? = null,
    val brokerOrders: List<PendingOrderPreview> = emptyList(),
    // ---- live trades sync ---------------------------------------------------
    val liveTradesUpdatedAt: Long? = null,
    val liveTradesReconnecting: Boolean = false,
    val liveTradesSync: PositionsSync? = null,
    val brokerAiLoading: Boolean = false,
    val brokerAiError: String? = null,
    val brokerAiRefreshedAt: Long? = null,
    // The connect flow state; null = the flow sheet is hidden.
    val connectFlow: ConnectFlowState? = null,

    // ---- profile: support chat + operator sessions --------------------------
    val supportChat: List<ChatMessage> = emptyList(),
    val aiChatBusy: Boolean = false,
    val aiLanguage: String = "en",
    // Where the chat writes to: the AI ("ai") or a support ticket.
    val supportMode: String = "ai",
    val supportChatTicket: ChatTicket? = null,
    val supportLimits: SupportLimits? = null,
    val supportUnread: Int = 0,
    val sessions: List<SessionRow>? = null,
    val currentSessionId: String? = null,

    // ---- profile: details + the KYC case ------------------------------------
    val profileDetails: ProfileDetails? = null,
    val kycCase: KycCase? = null,
    val accountBusy: Boolean = false,
    val accountError: String? = null,
    val accountMessage: String? = null,

    // ---- the plan comparison screen -----------------------------------------
    val plansLoaded: Boolean = false,
    val plansUnavailable: String? = null,
    val plansDisclosure: String? = null,
    val trialsEnabled: Boolean? = null,

    // ---- onboarding modal ---------------------------------------------------
    val onboarding: Onboarding = Onboarding.NONE,

    // ---- subscribe prompt ---------------------------------------------------
    val subscribePrompt: Boolean = false,

    // ---- app update ---------------------------------------------------------
    val appUpdate: AppUpdate? = null,

    // ---- plans & subscription actions ---------------------------------------
    val planAction: PlanActionState? = null,

    // ---- sign-up ------------------------------------------------------------
    val signUp: SignUpState? = null,

    // ---- setup --------------------------------------------------------------
    val setup: SetupState? = null,
    val setupPending: Boolean = false,
    val setupSavedStep: Int? = null,

    // ---- real account activation --------------------------------------------
    val activation: ActivationWait? = null,

    // ---- payment ------------------------------------------------------------
    val payment: PaymentState? = null,

    // ---- track record -------------------------------------------------------
    val trackRecord: TrackRecord? = null,

    // ---- the paper (demo) account -------------------------------------------
    val demo: DemoState? = null,
    val demoBusy: Boolean = false,
    val demoError: String? = null,

    // ---- the Demo/REAL account view -----------------------------------------
    // Override only (null = derived, see [shownAccount]).
    val accountView: AccountView? = null,
    // The connection the operator prefers to be shown.
    val preferredConnectionId: String? = null,

    // ---- home performance record --------------------------------------------
    val homeRecord: PerformanceReport? = null,
    val homeRecordSource: HomeRecordSource? = null,
    val homeRecordLoading: Boolean = false,
) {
    // ---- derived ----------------------------------------------------------------

    // The account the client sees: explicit override or the derived default.
    val shownAccount: AccountView
        get() = AccountViews.effective(accountView ?: if (linkedConnection == null && demo != null) AccountView.DEMO else AccountView.REAL, linkedConnection != null, demo != null)

    // The shown account's currency, or null when unknown or blank.
    val viewCurrency: String?
        get() {
            // The DEMO view reads only the paper account's currency. Every other view prefers the
            // linked connection and then accountState, so a missing demo gives null here and never
            // falls back to the real account.
            val currency = when (shownAccount) {
                AccountView.DEMO -> demo?.currency
                else -> linkedConnection?.currency ?: accountState?.currency
            }
            // Blank strings are turned into null, so callers have a single "unknown currency" case
            // to handle.
            return currency?.takeIf { it.isNotBlank() }
        }

    // The trading account id of the linked connection's direct connection row.
    val realTradingAccountId: String?
        get() {
            // Without a linked connection there is no row to look up, so the result is null.
            val id = linkedConnection?.id ?: return null
            // Matches the linked connection id against the direct rows; with duplicate ids the
            // first row wins. A missing row or a missing tradingAccountId both give null.
            return directConnections.firstOrNull { it.id == id }?.tradingAccountId
        }

    // The account id the shown view's record is read for.
    val recordAccountId: String?
        get() = AccountViews.recordAccountId(shownAccount, realTradingAccountId, demo?.accountId)

    // True on the real view of a link whose record account cannot be named: no record is read or shown.
    val recordUnknown: Boolean
        get() = AccountViews.recordUnknown(shownAccount, realTradingAccountId, demo?.accountId, linkedConnection != null)

    // True while the linked real account is still waiting for activation: the
    // in-flight ActivationWait for this connection wins, otherwise the row's own
    // activation state decides.
    val realActivationPending: Boolean
        get() {
            // With no linked connection there is nothing to activate, so this is false.
            val id = linkedConnection?.id ?: return false
            // A wait counts only when it belongs to the currently linked connection, and then its
            // ready flag decides alone. A wait left over for another connection is ignored, and
            // the row's activation state is used instead.
            activation?.let { if (it.connectionId == id) return !it.ready }
            // If no direct connection row carries the linked id, the comparison is null against
            // PENDING_KAVIX, so the account reads as not pending rather than unknown.
            return directConnections.firstOrNull { it.id == id }?.activation ==
                RealActivation.PENDING_KAVIX
        }

    // Only the GUEST phase counts. RESTORING and every other phase are not treated as a guest.
    val isGuest: Boolean
        get() = phase == SessionPhase.GUEST

    // Rebuilt from subscription on every read, so it follows subscription changes with no separate
    // refresh.
    val planGate: PlanGate get() = PlanGate.of(subscription)

    // The linked broker account, resolved from both connection lists.
    val link: LinkedAccount
        get() = linkedAccount(
            brokerConnections,
            brokerConnectionsLoaded,
            directConnections,
            directConnectionsLoaded,
            preferredConnectionId,
        )

    // The connection behind [link], if any.
    val linkedConnection: BrokerConnection?
        get() = link.connection

    // True while the linked account is not resolved yet.
    val linkChecking: Boolean get() = link is LinkedAccount.Unknown

    // The context handed to support: account figures, the selected risk pack,
    // autopilot status and the linked account.
    val supportContext: SupportContext
        get() {
            // The selected code is matched against the pack list. A null list, a null selection or
            // no match leaves activeRisk null, and then every risk figure below is sent as null.
            val activeRisk = riskPacks?.let { packs ->
                packs.packs?.firstOrNull { it.code == packs.selected }
            }
            // Read once into a local because each read of linkedConnection re-resolves link from
            // both connection lists.
            val conn = linkedConnection
            // USD is assumed whenever there is no linked connection or it has no currency. This
            // differs from viewCurrency, which never falls back to demo or accountState here.
            val currency = conn?.currency ?: "USD"
            // The arguments are positional and must stay in SupportContext's parameter order. Open
            // positions default to 0 when the figures are unknown, and a plan rejection reason
            // takes precedence over the risk decision's blocking detail.
            return SupportContext(
                currency,
                conn?.figures?.equity,
                conn?.figures?.balance,
                activeRisk?.name,
                activeRisk?.riskPerTrade,
                activeRisk?.maxDailyLoss,
                conn?.figures?.openPositions ?: 0,
                activeRisk?.maxOpenPositions,
                autopilot?.agent?.status,
                autopilot?.agent?.haltReason,
                planRejectedReason ?: decision?.blockingReason?.detail,
                markets.size,
                conn?.let { accountLine(it) },
                conn?.let { accountKindWord(it.accountKind) },
                conn?.loginMasked,
            )
        }

    // The chart's trade horizon + the chart plan.
    val horizon: TradeHorizon get() = TradeHorizon.forTimeframe(chartTimeframe)

    // Null whenever no plan is loaded. Like every derived value here, it is recomputed on each
    // read and never cached.
    val chartPlan: ChartPlan?
        get() = plan?.let {
            // Hands over both the plan's symbol and timeframe and the chart's current
            // selectedSymbol and chartTimeframe. The decision goes in as its enum name, and the
            // order must match ChartPlan.of.
            ChartPlan.of(
                it.symbol,
                it.timeframe,
                it.decision.name,
                selectedSymbol,
                chartTimeframe,
                it.entryLow,
                it.entryHigh,
                it.stopLoss,
                it.takeProfit1,
                it.takeProfit2,
            )
        }

    // ---- derived: positions -----------------------------------------------------

    val openPositions: List<OpenPosition> get() = accountState?.positions ?: emptyList()
    // When accountState is not loaded yet, this reads as having no open position.
    val hasOpenPosition: Boolean get() = openPositions.isNotEmpty()

    // Falls back to the first market row when nothing is selected or the selected symbol is
    // missing from the list. So this is null only when markets is empty, and it may name a
    // different symbol than selectedSymbol.
    val selectedQuote: MobileMarketRow? get() = markets.find { it.symbol == selectedSymbol } ?: markets.firstOrNull()

    // Empty when there is no quote to show.
    val positionsOnSelectedSymbol: List<OpenPosition>
        get() {
            // Filters by the symbol of the quote actually shown, including the first-row fallback,
            // so the positions match the header the operator sees. With no markets this is an
            // empty list.
            val sym = selectedQuote?.symbol ?: return emptyList()
            // A plain symbol equality test; positions on other symbols are left out.
            return openPositions.filter { it.symbol == sym }
        }
}
