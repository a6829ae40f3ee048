/*
 * Holds one snapshot of everything the trader screen shows, with defaults for the onboarding stage
 * before any account or scan data exists. The config, objective and top-opportunity properties are
 * not stored: they are read from settings and scan each time, so copying in new settings or a new
 * scan updates them too. The companion object supplies the default settings and an empty account,
 * both built from the engine's default balance, which is also the default starting balance.
 */
package com.sellatia.trader

import com.sellatia.trader.broker.BrokerGateway
import com.sellatia.trader.core.AccountSnapshot
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.AgentPackage
import com.sellatia.trader.core.AgentSettings
import com.sellatia.trader.core.BotEvent
import com.sellatia.trader.core.ClosedTrade
import com.sellatia.trader.core.Money
import com.sellatia.trader.core.Objective
import com.sellatia.trader.core.ObjectiveProgress
import com.sellatia.trader.core.PerformanceStats
import com.sellatia.trader.core.ScanResult
import com.sellatia.trader.core.SessionBriefing
import com.sellatia.trader.core.SessionReport
import com.sellatia.trader.core.TradeSignal
import com.sellatia.trader.core.TradingEngine

/** Everything the UI renders. A single immutable snapshot — pure display. */
data class TraderUiState(
    val stage: AppStage = AppStage.ONBOARDING,
    val running: Boolean = false,
    val settings: AgentSettings = DEFAULT_SETTINGS,
    val pending: AgentConfig? = null,

    val account: AccountSnapshot = EMPTY_ACCOUNT,
    val watch: List<WatchRow> = emptyList(),
    val positions: List<PositionRow> = emptyList(),
    val history: List<ClosedTrade> = emptyList(),
    val activity: List<BotEvent> = emptyList(),
    val stats: PerformanceStats = PerformanceStats.EMPTY,
    val equityCurve: List<Double> = emptyList(),

    val scan: ScanResult = ScanResult.EMPTY,
    val briefing: SessionBriefing? = null,
    val report: SessionReport? = null,
    val objectiveProgress: List<ObjectiveProgress> = emptyList(),
    val remainingDailyBudgetInr: Double = 0.0,
    val tradesToday: Int = 0,
    val haltReason: String? = null,
    val clock: Long = 0L,
    val startingBalance: Double = TradingEngine.DEFAULT_BALANCE,

    val chat: List<ChatMessage> = emptyList(),
    val assistantThinking: Boolean = false,

    val venueName: String = "",
    val connection: BrokerGateway.ConnectionState = BrokerGateway.ConnectionState.SIMULATED,

    val toast: String? = null,
) {
    /**
     * Computed on each read, so a copy with new settings changes config and objective together and
     * nothing separate has to be kept in sync.
     */
    val config: AgentConfig get() = settings.config
    val objective: Objective get() = settings.objective

    /** Every watch row, highest signal confidence first; rows without a signal go last. */
    val rankedSignals: List<WatchRow>
        get() = watch.sortedByDescending { it.signal?.confidence ?: -1.0 }

    /**
     * Reads straight from the current scan, so it changes only when a new ScanResult is copied
     * into the state.
     */
    val topOpportunity: TradeSignal? get() = scan.topOpportunity

    /**
     * Uses the usdInr rate of the current config, so converted figures follow any change to
     * settings without extra state.
     */
    fun inr(usd: Double): Double = Money.inr(usd, config.usdInr)

    companion object {
        // Created once and shared by every state built with default arguments.
        val DEFAULT_SETTINGS = AgentSettings(config = AgentPackage.default.defaultConfig(TradingEngine.DEFAULT_BALANCE))

        // Positional arguments must follow AccountSnapshot's parameter order. The DEFAULT_BALANCE figures
        // match the startingBalance default and the balance passed to defaultConfig above.
        val EMPTY_ACCOUNT = AccountSnapshot(
            TradingEngine.DEFAULT_BALANCE, TradingEngine.DEFAULT_BALANCE, 0.0, 0.0,
            TradingEngine.DEFAULT_BALANCE, 0.0, TradingEngine.DEFAULT_BALANCE, 0.0,
            0.0, 0, TradingEngine.DEFAULT_BALANCE, 0.0,
        )
    }
}
