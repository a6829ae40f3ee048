/*
 * Drives a simulated trading session for the UI: a view model owns one broker gateway and one
 * trading engine, and folds their state into a single TraderUiState flow. A loop started in init
 * advances the gateway on a background dispatcher, refreshes the per-symbol market frames, steps
 * the engine and then publishes. User actions such as onboarding, package choice, objectives,
 * manual trades and chat all change private fields and then call publish, which rebuilds the whole
 * state from scratch. The assistant runs in its own coroutine and can trigger the same actions a
 * user can.
 */
package com.sellatia.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellatia.trader.assistant.AssistantAction
import com.sellatia.trader.assistant.AssistantContext
import com.sellatia.trader.assistant.AssistantEngine
import com.sellatia.trader.broker.SimulatedBrokerGateway
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.AgentPackage
import com.sellatia.trader.core.Direction
import com.sellatia.trader.core.ExecutionBehaviour
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.MarketFrame
import com.sellatia.trader.core.MarketQuote
import com.sellatia.trader.core.Money
import com.sellatia.trader.core.ObjectiveTracker
import com.sellatia.trader.core.Performance
import com.sellatia.trader.core.Position
import com.sellatia.trader.core.SessionIntel
import com.sellatia.trader.core.StrategyEngine
import com.sellatia.trader.core.TradePlan
import com.sellatia.trader.core.TradePlanner
import com.sellatia.trader.core.TradingEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs

/**
 * The bridge between the engine and the screens.
 *
 * It owns a single broker gateway and trading engine, advances the simulated
 * venue on a heartbeat, re-runs analysis on a slower cadence, and folds the
 * result into one immutable [TraderUiState] the UI can render directly.
 */
class TraderViewModel(
    private val gateway: SimulatedBrokerGateway = SimulatedBrokerGateway()
) : ViewModel() {

    private var settings = TraderUiState.DEFAULT_SETTINGS
    /**
     * The engine is built from settings.config, so settings must be declared above it; property
     * initializers run in source order.
     */
    private val engine = TradingEngine(TradingEngine.DEFAULT_BALANCE, settings.config, gateway.now())
    /**
     * Holds a config that has been chosen but not yet confirmed; it is non-null only between
     * choosePackage and confirmActivation or cancelActivation.
     */
    private var pending: AgentConfig? = null
    private var stage = AppStage.ONBOARDING
    private var nextMessageId = 1L
    private val chat = mutableListOf<ChatMessage>()

    private val _state = MutableStateFlow(TraderUiState())
    val state: StateFlow<TraderUiState> = _state.asStateFlow()

    /** Latest market frame per symbol, re-analysed every few ticks. */
    private var frames: Map<String, MarketFrame> = emptyMap()
    /**
     * Counts gateway ticks since the last full analysis; advance resets it to zero each time it
     * triggers refreshFrames.
     */
    private var ticksSinceAnalysis = 0

    init {
        // Open the chat with the assistant's greeting.
        val opening = AssistantEngine.greeting()
        chat += ChatMessage(id = nextMessageId++, fromUser = false, text = opening.text,
            suggestions = opening.suggestions)
        // Frames are filled before the first publish so the first state already has quotes and
        // signals.
        refreshFrames()
        publish()

        viewModelScope.launch {
            while (isActive) {
                // Keep this heavy work off the main thread so charts, taps and
                // navigation stay smooth.
                withContext(Dispatchers.Default) { advance() }
                publish()
                delay(TICK_MILLIS)
            }
        }
    }

    // ---------------------------------------------------------------- Onboarding

    fun completeOnboarding() {
        stage = AppStage.CHOOSING_PACKAGE
        publish()
    }

    // ------------------------------------------------- Selection & activation

    fun choosePackage(pkg: AgentPackage) {
        // The default config is sized from current equity and the configured USD/INR rate, so
        // choosing the same package at a different equity gives different figures.
        pending = pkg.defaultConfig(engine.equity(frames), settings.config.usdInr)
        stage = AppStage.CONFIRMING
        publish()
    }

    /** Edit the not-yet-confirmed config from the confirmation sheet. */
    fun editPending(transform: (AgentConfig) -> AgentConfig) {
        // If nothing is pending the transform is skipped and pending stays null, but the state is
        // still republished.
        pending = pending?.let(transform)
        publish()
    }

    fun setPendingRisk(pct: Double) = editPending { it.withRiskPerTrade(pct) }
    fun setPendingDailyBudget(pct: Double) = editPending { it.withDailyBudget(pct) }
    fun setPendingWeeklyBudget(pct: Double) = editPending { it.withWeeklyBudget(pct) }
    fun setPendingMaxOpen(count: Int) = editPending { it.withMaxOpenPositions(count) }
    fun setPendingMaxTrades(count: Int) = editPending { it.withMaxTradesPerDay(count) }
    fun setPendingBehaviour(behaviour: ExecutionBehaviour) = editPending { it.withBehaviour(behaviour) }
    fun setPendingCapitalInr(inr: Double) = editPending { it.withCapitalInr(inr) }

    fun cancelActivation() {
        pending = null
        stage = AppStage.CHOOSING_PACKAGE
        publish()
    }

    fun confirmActivation() {
        // Confirming with nothing pending does nothing, not even a publish.
        val config = pending ?: return
        settings = settings.copy(config = config)
        // The engine's config is set before refreshFrames because StrategyEngine.analyse reads
        // engine.config, so signals are recomputed under the new settings.
        engine.config = config
        pending = null
        stage = AppStage.RUNNING
        refreshFrames()
        publish(toast = "${config.displayName} activated — ${Money.rupees(config.riskPerTradeInr)} per trade, " +
            "${Money.rupees(config.dailyBudgetInr)} daily budget")
    }

    fun openPackagePicker() {
        stage = AppStage.CHOOSING_PACKAGE
        publish()
    }

    // ----------------------------------------------------------- Objectives

    fun setDailyObjective(pct: Double?) {
        settings = settings.copy(objective = settings.objective.withDaily(pct)); publish()
    }
    fun setWeeklyObjective(pct: Double?) {
        settings = settings.copy(objective = settings.objective.withWeekly(pct)); publish()
    }
    fun setMonthlyObjective(pct: Double?) {
        settings = settings.copy(objective = settings.objective.withMonthly(pct)); publish()
    }
    fun setProtectAfterObjective(enabled: Boolean) {
        settings = settings.copy(objective = settings.objective.copy(protectAfterDailyObjective = enabled)); publish()
    }

    // --------------------------------------------------------------- Control

    fun setAutoTrade(enabled: Boolean) {
        engine.autoTradeEnabled = enabled
        // Publishing with a toast is the only feedback here; the flag change itself shows through
        // the running field of the next state.
        publish(toast = if (enabled) "Autopilot engaged" else "Autopilot paused — open trades still managed")
    }

    fun takeSignal(symbol: String) {
        val signal = frames[symbol]?.signal
        // A missing frame and a frame without a signal both end here with the same toast.
        if (signal == null) {
            publish(toast = "No live read on $symbol yet")
            return
        }
        val (event, err) = engine.executeManually(signal, frames, gateway.now())
        // An error message takes precedence over the event title; if the engine returns neither, a
        // generic rejection is shown.
        publish(toast = err ?: event?.title ?: "Order rejected")
    }

    fun closePosition(id: Long) {
        val event = engine.close(id, frames, gateway.now())
        publish(toast = event?.detail ?: "Position not found")
    }

    fun closeAll() {
        val closed = engine.closeAll(frames, gateway.now())
        publish(toast = if (closed.isEmpty()) "Nothing open" else "Closed ${closed.size} position(s)")
    }

    fun resetAccount(balance: Double = TradingEngine.DEFAULT_BALANCE) {
        engine.reset(balance, gateway.now())
        // The toast shows the reset balance converted with the current settings' USD/INR rate.
        publish(toast = "Demo account reset to ${Money.rupees(Money.inr(balance, settings.config.usdInr))}")
    }

    // --------------------------------------------------------- Trade planning

    /** A full trade plan for an instrument under the current settings. */
    fun planFor(symbol: String): TradePlan? {
        val frame = frames[symbol] ?: return null
        val signal = frame.signal ?: return null
        // Returns null when the symbol has no frame or its frame has no signal; otherwise the plan
        // uses the engine's config, current equity and margin in use.
        return TradePlanner.build(frame.instrument, signal, engine.config, engine.equity(frames), engine.marginUsed())
    }

    // ---------------------------------------------------------------- Assistant

    fun ask(message: String) {
        val text = message.trim()
        // Blank or whitespace-only input is ignored without adding a chat message.
        if (text.isEmpty()) return
        chat += ChatMessage(id = nextMessageId++, fromUser = true, text = text)
        trimChat()
        // The user's message is published at once, before the simulated assistant delay.
        publish()

        viewModelScope.launch {
            // The thinking flag is set directly on the flow; publish later copies it forward, so
            // it stays on across ticks until publishThinkingDone clears it.
            _state.value = _state.value.copy(assistantThinking = true)
            delay(ASSISTANT_LATENCY_MILLIS)
            // The reply is computed from a context snapshot taken after the delay, so it reflects
            // any ticks that ran while waiting.
            val reply = withContext(Dispatchers.Default) { AssistantEngine.reply(text, assistantContext()) }
            chat += ChatMessage(id = nextMessageId++, fromUser = false, text = reply.text, suggestions = reply.suggestions)
            trimChat()

            // Carry out whatever the user asked the assistant to do.
            when (val action = reply.action) {
                is AssistantAction.SwitchPackage -> choosePackage(action.pkg)
                is AssistantAction.SetAutoTrade -> engine.autoTradeEnabled = action.enabled
                is AssistantAction.TakeTrade -> frames[action.symbol]?.signal?.let {
                    // A successful assistant trade adds no chat message; only a failure is written
                    // back into the chat.
                    val (event, err) = engine.executeManually(it, frames, gateway.now())
                    if (err != null || event == null) {
                        chat += ChatMessage(id = nextMessageId++, fromUser = false, text = err ?: "Order rejected")
                        trimChat()
                    }
                }
                is AssistantAction.CloseAll -> engine.closeAll(frames, gateway.now())
                null -> Unit
            }
            publishThinkingDone()
        }
    }

    /**
     * publish with no toast also sets toast to null, so a toast also disappears on the next tick
     * even if this is not called.
     */
    fun consumeToast() {
        _state.value = _state.value.copy(toast = null)
    }

    // ----------------------------------------------------------------- Engine

    private fun advance() {
        // Each cycle moves the venue TICKS_PER_FRAME ticks; with 3 per frame and 6 per analysis,
        // the counter goes 3 then 6, so every second cycle runs a full analysis and the other
        // refreshes prices only.
        repeat(TICKS_PER_FRAME) { gateway.tick() }
        ticksSinceAnalysis += TICKS_PER_FRAME
        if (ticksSinceAnalysis >= TICKS_PER_ANALYSIS) {
            ticksSinceAnalysis = 0
            refreshFrames()
        } else {
            refreshQuotesOnly()
        }
        // The engine steps after frames are updated, so it trades and manages positions on the
        // latest quotes and signals.
        engine.step(gateway.now(), frames)
    }

    private fun refreshFrames() {
        val quotes = gateway.quotes()
        // Every instrument gets a frame; a symbol without a gateway quote gets a placeholder quote
        // and no signal, since analysis runs only when a quote exists.
        frames = gateway.instruments().associate { inst ->
            inst.symbol to MarketFrame(
                instrument = inst,
                quote = quotes[inst.symbol] ?: emptyFrame(inst).quote,
                signal = quotes[inst.symbol]?.let { StrategyEngine.analyse(inst, gateway.candles(inst.symbol), engine.config, gateway.now()) }
            )
        }
    }

    /** Refresh prices between full analyses so P/L breathes in real time. */
    private fun refreshQuotesOnly() {
        val quotes = gateway.quotes()
        // Only symbols already in frames are updated; a symbol with no new quote keeps its
        // previous quote, and signals are left as they were.
        frames = frames.mapValues { (sym, frame) -> frame.copy(quote = quotes[sym] ?: frame.quote) }
    }

    /**
     * Builds a placeholder frame whose quote prices all sit at the instrument's start price, with
     * its spread and the current gateway time.
     */
    private fun emptyFrame(inst: Instrument): MarketFrame = MarketFrame(
        instrument = inst,
        quote = MarketQuote(inst.symbol, inst.startPrice, inst.startPrice, inst.startPrice,
            inst.spreadPips, 0.0, gateway.now()),
        signal = null
    )

    private fun assistantContext(): AssistantContext {
        val snap = engine.snapshot(frames)
        return AssistantContext(
            account = snap,
            config = engine.config,
            autoTradeRunning = engine.autoTradeEnabled,
            haltReason = engine.haltReason,
            signals = frames.values.mapNotNull { it.signal },
            positions = engine.positions.mapNotNull { pos ->
                toRow(pos)?.let { AssistantContext.OpenPositionView(it.position, it.instrument, it.pnlUsd, it.pips, it.rMultiple) }
            },
            stats = engine.stats(),
            instruments = gateway.instruments()
        )
    }

    private fun publishThinkingDone() {
        publish()
        // Order matters: publish copies the current thinking flag, so it is cleared afterwards to
        // avoid being overwritten back to true.
        _state.value = _state.value.copy(assistantThinking = false)
    }

    private fun publish(toast: String? = null) {
        val snap = engine.snapshot(frames)
        // Total P/L for the monthly objective is taken as equity minus the starting balance,
        // alongside day and week P/L.
        val progress = ObjectiveTracker.progress(settings.objective, settings.config, snap.dayPnl, engine.weekPnl(frames), snap.equity - engine.startingBalance)
        val objectiveLine = ObjectiveTracker.statusLine(progress)
        val remaining = engine.remainingDailyBudget(frames)

        _state.value = TraderUiState(
            stage = stage,
            running = engine.autoTradeEnabled,
            settings = settings,
            pending = pending,
            account = snap,
            watch = gateway.instruments().map { inst ->
                val f = frames[inst.symbol]
                // Sparkline and chart data come straight from the gateway's candles: the last 48
                // closes and the last 120 candles.
                val candles = gateway.candles(inst.symbol)
                WatchRow(
                    instrument = inst,
                    quote = f?.quote ?: emptyFrame(inst).quote,
                    signal = f?.signal,
                    spark = candles.takeLast(SPARK_BARS).map { it.close },
                    candles = candles.takeLast(120)
                )
            },
            positions = engine.positions.mapNotNull { toRow(it) },
            history = engine.history.asReversed(),
            activity = engine.activity.asReversed(),
            stats = engine.stats(),
            equityCurve = Performance.equityCurve(engine.history, engine.startingBalance),
            scan = engine.lastScan,
            briefing = SessionIntel.briefing(frames, settings.config, snap.equity, remaining, engine.tradesToday, objectiveLine),
            report = SessionIntel.report(engine.history, snap.floatingPnl, engine.lastScan, settings.config, objectiveLine),
            objectiveProgress = progress,
            remainingDailyBudgetInr = Money.inr(remaining, settings.config.usdInr),
            tradesToday = engine.tradesToday,
            haltReason = engine.haltReason,
            clock = gateway.now(),
            startingBalance = engine.startingBalance,
            chat = chat.toList(),
            assistantThinking = _state.value.assistantThinking,
            venueName = gateway.venueName,
            connection = gateway.connectionState,
            toast = toast
        )
    }

    private fun toRow(position: Position): PositionRow? {
        val frame = frames[position.symbol] ?: return null
        val inst = frame.instrument
        // The price is the side the position would close at: the bid for a buy, the ask otherwise.
        val exitPrice = if (position.direction == Direction.BUY) frame.quote.bid else frame.quote.ask
        // This is the distance to take-profit, so progress is the fraction of
        // the way to target. A buy at 1.1000 with target 1.1050 priced at 1.1025 gives 0.5. A zero
        // distance yields 0.
        val targetDistance = abs(position.takeProfit - position.entryPrice)
        // The fraction is clamped to the range -1 to 1, so a price past the target shows 1 and a
        // loss larger than the target distance shows -1.
        val progress = targetDistance.takeIf { it > 0 }?.let {
            val gained = (exitPrice - position.entryPrice) * position.direction.sign
            (gained / it).toFloat().coerceIn(-1f, 1f)
        } ?: 0f
        return PositionRow(
            position = position,
            instrument = inst,
            price = exitPrice,
            pnlUsd = position.pnlUsd(inst, exitPrice),
            pips = position.pips(inst, exitPrice),
            rMultiple = position.rMultiple(inst, exitPrice),
            progressToTarget = progress
        )
    }

    private fun trimChat() {
        // Drops the oldest messages first until at most MAX_CHAT, 80, remain.
        while (chat.size > MAX_CHAT) chat.removeAt(0)
    }

    private companion object {
        /**
         * Pause between loop cycles; each cycle advances TICKS_PER_FRAME gateway ticks.
         */
        const val TICK_MILLIS = 650L
        const val TICKS_PER_FRAME = 3
        /**
         * Must be a multiple of TICKS_PER_FRAME for analysis to land exactly on the reset; with 3
         * and 6 it runs every second cycle.
         */
        const val TICKS_PER_ANALYSIS = 6
        const val SPARK_BARS = 48
        /**
         * Artificial delay before the assistant replies, during which assistantThinking is true.
         */
        const val ASSISTANT_LATENCY_MILLIS = 420L
        const val MAX_CHAT = 80
    }
}
