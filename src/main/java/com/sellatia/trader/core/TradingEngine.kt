/*
 * Keeps a simulated account's balance, open positions, closed-trade history and event log, and
 * advances them one tick at a time through step. Each tick re-anchors the day and week equity
 * baselines, closes or trails open positions at bid/ask exit prices, and records the equity
 * high-water mark. It then runs the margin-call and daily-loss checks, which may set haltReason,
 * and only after that ranks signals to open new positions. The manual calls close, closeAll,
 * executeManually and reset change the same lists and halt state. Opens, closes, alerts and config
 * changes are appended to one event list capped at MAX_EVENTS, and the public list properties
 * return copies of the live lists.
 */
package com.sellatia.trader.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A simulated trading account plus the autopilot loop.
 *
 * Pure Kotlin, no Android dependencies. Give it a world state (`step`) and it
 * manages the book: trailing stops, take profits and stop-outs run first, then
 * the margin call and the daily loss halt; only then does it hunt for new
 * entries. Protection before opportunity.
 */
class TradingEngine(
    startingBalance: Double = DEFAULT_BALANCE,
    config: AgentConfig = AgentPackage.default.defaultConfig(DEFAULT_BALANCE),
    startTime: Long = MarketSimulator.DEFAULT_EPOCH,
) {

    // ── Account state ───────────────────────────────────────────────────
    var balance: Double = startingBalance
        /**
         * Changes only when closePosition books realized PnL and when reset runs; floating PnL is
         * never folded in here.
         */
        private set

    /**
     * Baseline handed to Performance.of in stats(); only reset moves it.
     */
    var startingBalance: Double = startingBalance
        private set

    /**
     * Entries are immutable copies: trailing swaps in a new Position through replace, matched by
     * id.
     */
    private val openPositions = ArrayList<Position>()
    private val closedTrades = ArrayList<ClosedTrade>()
    private val events = ArrayList<BotEvent>()

    /**
     * Post-incremented per opened position and set back to 1 by reset, so ids repeat across
     * resets.
     */
    private var nextId = 1L

    /**
     * Gates only lookForEntries; stop management and the risk halts run on every step regardless.
     */
    var autoTradeEnabled: Boolean = false

    /** Risk settings used for sizing, vetoes and the loss limits. */
    var config: AgentConfig = config
        set(value) {
            // Assigning an equal config logs nothing; a change is logged with the last tick time,
            // not a fresh clock read.
            if (field != value) {
                field = value
                pushEvent(
                    lastTick, BotEvent.Kind.INFO,
                    "Risk config → ${value.displayName}",
                    "${Fmt.decimals(value.riskPerTradePct, 1)}% risk per trade, max ${value.maxOpenPositions} positions, " +
                        "${Fmt.decimals(value.minConfidence, 0)}% confidence floor",
                )
            }
        }

    // ── Session bookkeeping ─────────────────────────────────────────────
    private var sessionAnchored = false
    /**
     * sessionAnchored stays false until the first step or reset, so the first step takes its
     * baselines from real equity rather than the constructor time.
     */
    private var dayAnchor = startTime
    private var weekAnchor = startTime
    private var lastTick = startTime
    var dayStartEquity: Double = startingBalance
        private set
    var weekStartEquity: Double = startingBalance
        private set
    /**
     * Counts positions opened since the day anchor, manual ones included, and is passed to
     * RiskManager.veto.
     */
    var tradesToday = 0
        private set
    /**
     * Raised only inside step after positions are managed, so snapshot between steps measures
     * drawdown from the last recorded peak.
     */
    var peakEquity: Double = startingBalance
        private set
    /**
     * Any non-null value blocks automatic entries and executeManually; a day roll clears only the
     * daily-loss reason, while the margin-call reason stays until reset.
     */
    var haltReason: String? = null
        private set

    /**
     * Replaced wholesale by each lookForEntries run.
     */
    var lastScan: ScanResult = ScanResult.EMPTY
        private set

    // ── Read side ───────────────────────────────────────────────────────
    val positions: List<Position> get() = openPositions.toList()
    val history: List<ClosedTrade> get() = closedTrades.toList()
    val activity: List<BotEvent> get() = events.toList()

    /**
     * Open positions whose symbol has no frame add 0 to floating PnL.
     */
    fun equity(frames: Map<String, MarketFrame>): Double = balance + floatingPnl(frames)

    fun floatingPnl(frames: Map<String, MarketFrame>): Double =
        openPositions.sumOf { pos ->
            val frame = frames[pos.symbol] ?: return@sumOf 0.0
            // Valued at the side a close would fill on, so a fresh position shows the spread as a
            // loss.
            pos.pnlUsd(frame.instrument, exitPrice(pos, frame.quote))
        }

    fun marginUsed(): Double = openPositions.sumOf { it.marginUsd }

    /**
     * Example: equity 9,000 against 3,000 of margin gives a margin level of 300%; with no margin
     * in use the level reads 0 rather than dividing by zero.
     */
    fun snapshot(frames: Map<String, MarketFrame>): AccountSnapshot {
        val floating = floatingPnl(frames)
        val equity = balance + floating
        val used = marginUsed()
        val dayPnl = equity - dayStartEquity
        return AccountSnapshot(
            balance = balance,
            equity = equity,
            floatingPnl = floating,
            marginUsed = used,
            freeMargin = (equity - used).coerceAtLeast(0.0),
            marginLevelPct = if (used > 0.0) equity / used * 100.0 else 0.0,
            dayStartEquity = dayStartEquity,
            dayPnl = dayPnl,
            dayPnlPct = if (dayStartEquity > 0.0) dayPnl / dayStartEquity * 100.0 else 0.0,
            openPositions = openPositions.size,
            peakEquity = peakEquity,
            drawdownPct = if (peakEquity > 0.0) (peakEquity - equity) / peakEquity * 100.0 else 0.0,
        )
    }

    fun stats(): PerformanceStats = Performance.of(closedTrades, startingBalance)

    /** Equity change since the week started. */
    fun weekPnl(frames: Map<String, MarketFrame>): Double = equity(frames) - weekStartEquity
    fun weekPnlPct(frames: Map<String, MarketFrame>): Double =
        if (weekStartEquity > 0.0) weekPnl(frames) / weekStartEquity * 100.0 else 0.0

    /** How much more the account may give back before the loss cap latches. */
    fun remainingDailyBudget(frames: Map<String, MarketFrame>): Double {
        // Example: day start 10,000 at 3% gives a 300 budget; equity 9,900 means 100 lost, so 200
        // remains. Gains never enlarge the budget because lostSoFar is clamped at 0.
        val budgetUsd = dayStartEquity * config.maxDailyLossPct / 100.0
        val lostSoFar = (dayStartEquity - equity(frames)).coerceAtLeast(0.0)
        return (budgetUsd - lostSoFar).coerceAtLeast(0.0)
    }

    // ── The loop ────────────────────────────────────────────────────────

    /** Advance the account to `now` against the provided prices + signals. */
    fun step(now: Long, frames: Map<String, MarketFrame>): List<BotEvent> {
        // Set first so a config change during this tick is stamped with this tick's time.
        lastTick = now
        val produced = mutableListOf<BotEvent>()

        // Rolling first lets a new day clear a daily-loss halt and rebase dayStartEquity before
        // this tick's loss check.
        rollDayIfNeeded(now, frames, produced)

        // 1. Protect what's open first. Always.
        manageOpenPositions(now, frames, produced)

        // Track the equity high-water mark for drawdown reporting.
        val eq = equity(frames)
        // Measured after exits, so the peak reflects the book after stops and targets have filled.
        if (eq > peakEquity) peakEquity = eq

        // 2. Risk halts that override everything.
        enforceMarginCall(now, frames, produced)
        // Runs after the margin call; if that call has just set haltReason, this check returns
        // immediately and keeps the margin-call reason.
        enforceDailyLossLimit(now, frames, produced)

        // 3. Only then look for new trades.
        if (autoTradeEnabled && haltReason == null) {
            lookForEntries(now, frames, produced)
        }

        // Holds only this tick's events; the same objects are also stored in the shared event log.
        return produced
    }

    /** Close one position now at the current market price. */
    fun close(positionId: Long, frames: Map<String, MarketFrame>, now: Long): BotEvent? {
        // Returns null both for an unknown id and for a symbol with no frame; in the latter case
        // the position stays open.
        val pos = openPositions.firstOrNull { it.id == positionId } ?: return null
        val frame = frames[pos.symbol] ?: return null
        return closePosition(pos, frame, exitPrice(pos, frame.quote), ExitReason.MANUAL, now)
    }

    /**
     * Iterates a copy because closePosition removes from the live list; positions without a frame
     * are skipped and stay open.
     */
    fun closeAll(frames: Map<String, MarketFrame>, now: Long, reason: ExitReason = ExitReason.MANUAL): List<BotEvent> =
        openPositions.toList().mapNotNull { pos ->
            frames[pos.symbol]?.let { closePosition(pos, it, exitPrice(pos, it.quote), reason, now) }
        }

    /** Manually execute a specific signal — bypasses the entry scanner, still risk-managed. */
    fun executeManually(signal: TradeSignal, frames: Map<String, MarketFrame>, now: Long): Pair<BotEvent?, String?> {
        // Returns the event or an error message, never both; the checks run in order: price, HOLD,
        // duplicate symbol, position cap, halt. RiskManager.veto is not consulted here.
        val frame = frames[signal.symbol] ?: return null to "No live price for ${signal.display}"
        if (signal.action == SignalAction.HOLD) return null to "No directional edge on ${signal.display}"
        if (openPositions.any { it.symbol == signal.symbol }) return null to "Already holding ${signal.display}"
        if (openPositions.size >= config.maxOpenPositions) return null to RiskManager.Veto.MaxPositions.reason
        if (haltReason != null) return null to haltReason
        val opened = openPosition(signal, frame, frames, now, manual = true)
        return if (opened != null) opened to null else null to "Position would be below the minimum lot size for this account"
    }

    /** Wipe everything back to a fresh simulation balance. */
    fun reset(newBalance: Double, now: Long) {
        // Clears the halt as well, which is the only way out of a margin-call halt.
        openPositions.clear()
        closedTrades.clear()
        events.clear()
        balance = newBalance
        startingBalance = newBalance
        dayStartEquity = newBalance
        weekStartEquity = newBalance
        peakEquity = newBalance
        haltReason = null
        dayAnchor = now
        weekAnchor = now
        tradesToday = 0
        lastScan = ScanResult.EMPTY
        // Marked as anchored so the next step keeps these anchors instead of re-basing them.
        sessionAnchored = true
        lastTick = now
        nextId = 1L
        pushEvent(now, BotEvent.Kind.INFO, "Account reset", "Fresh ${Fmt.usd(newBalance, 0)} simulation balance")
    }

    // ── Internals ───────────────────────────────────────────────────────

    private fun manageOpenPositions(now: Long, frames: Map<String, MarketFrame>, produced: MutableList<BotEvent>) {
        // Iterate a snapshot: closePosition mutates the live list.
        for (pos in openPositions.toList()) {
            // A position with no frame this tick is neither checked nor trailed.
            val frame = frames[pos.symbol] ?: continue
            val price = exitPrice(pos, frame.quote)

            // For a buy (sign +1, as used in openPosition) a bid of 1.0990 against a stop of
            // 1.1000 gives −0.0010 ≤ 0, so the stop is hit; a sell's sign flips both tests.
            val hitSl = pos.direction.sign * (price - pos.stopLoss) <= 0
            val hitTp = pos.direction.sign * (price - pos.takeProfit) >= 0

            // The stop is tested before the target, so a tick that satisfies both closes as a
            // loss.
            when {
                hitSl -> {
                    // Labelled TRAILING_STOP once the stop has ever left its initial level.
                    val reason = if (pos.breakEvenMoved) ExitReason.TRAILING_STOP else ExitReason.STOP_LOSS
                    // Fill no better than the stop itself: slippage works against you.
                    val fill = if (pos.direction == Direction.BUY) min(pos.stopLoss, price) else max(pos.stopLoss, price)
                    produced += closePosition(pos, frame, fill, reason, now)
                }
                // Fills exactly at the target, even when price has moved past it.
                hitTp -> produced += closePosition(pos, frame, pos.takeProfit, ExitReason.TAKE_PROFIT, now)
                else -> {
                    val trailed = RiskManager.trailStop(pos, config, price)
                    // Tracks the most favourable exit-side price seen since entry, starting from
                    // the fill.
                    val bestPrice = if (pos.direction == Direction.BUY) max(pos.peakPrice, price) else min(pos.peakPrice, price)
                    // A copy is made only when the stop or the peak actually changed.
                    if (trailed != pos.stopLoss || bestPrice != pos.peakPrice) {
                        replace(pos, pos.copy(
                            stopLoss = trailed,
                            breakEvenMoved = pos.breakEvenMoved || trailed != pos.initialStop,
                            peakPrice = bestPrice,
                        ))
                        // Tested against the old pos, so the message fires only on the first move
                        // away from the initial stop.
                        if (trailed != pos.stopLoss && !pos.breakEvenMoved) {
                            val ev = BotEvent(
                                now, BotEvent.Kind.INFO,
                                "${pos.display} stop moved to break-even",
                                "Risk removed from the ${pos.direction.label.lowercase()} — running free",
                            )
                            events += ev
                            trimEvents()
                            produced += ev
                        }
                    }
                }
            }
        }
    }

    private fun lookForEntries(now: Long, frames: Map<String, MarketFrame>, produced: MutableList<BotEvent>) {
        // Day and week PnL are computed once, so positions opened later in this scan do not shift
        // them for later signals.
        val dayPnlPct = snapshot(frames).dayPnlPct
        val weekPnl = weekPnlPct(frames)
        // Frames without a signal are ignored, but they still count toward scanned.
        val signals = frames.values.mapNotNull { it.signal }
        // Highest confidence first, so the strongest signals claim free position slots before
        // weaker ones.
        val ranked = signals
            .filter { it.action != SignalAction.HOLD }
            .sortedByDescending { it.confidence }

        var qualified = 0
        val rejected = mutableListOf<RejectedSetup>()

        // HOLDs are listed as rejected: the models gave no direction.
        signals.filter { it.action == SignalAction.HOLD }.forEach {
            rejected += RejectedSetup(it.symbol, it.display, "Models split — no directional edge", it.confidence)
        }

        for (signal in ranked) {
            val frame = frames[signal.symbol]
            val spread = frame?.quote?.spreadPips ?: 0.0
            // openPositions and tradesToday grow as this loop opens trades, so later signals are
            // vetoed against the updated book; a missing frame is treated as zero spread.
            val veto = RiskManager.veto(signal, config, openPositions, dayPnlPct, spread, weekPnl, tradesToday)
            if (veto != null) {
                rejected += RejectedSetup(signal.symbol, signal.display, veto.reason, signal.confidence)
                continue
            }
            qualified++

            if (openPositions.size >= config.maxOpenPositions) continue
            if (frame == null) continue
            // A null from openPosition, for example when sizing is not tradable, is not recorded
            // as a rejection.
            openPosition(signal, frame, frames, now, manual = false)?.let { produced += it }
        }

        // topOpportunity is the best-ranked directional signal even if it was vetoed.
        lastScan = ScanResult(
            scannedAt = now,
            scanned = frames.size,
            qualified = qualified,
            rejected = rejected,
            topOpportunity = ranked.firstOrNull(),
        )
    }

    private fun openPosition(
        signal: TradeSignal,
        frame: MarketFrame,
        frames: Map<String, MarketFrame>,
        now: Long,
        manual: Boolean,
    ): BotEvent? {
        val direction = signal.direction ?: return null
        val inst = frame.instrument
        // Buys pay the ask and sells receive the bid.
        val fill = if (direction == Direction.BUY) frame.quote.ask else frame.quote.bid
        // Only the distance is taken from the signal; the stop and target are rebuilt from the
        // real fill. Example: entry 1.1000, stop 1.0980 gives 0.0020; a buy filled at 1.1003 with
        // rewardMultiple 2 gets stop 1.0983 and target 1.1043.
        val stopDistance = abs(signal.entry - signal.stopLoss)
        if (stopDistance <= 0.0) return null

        val stop = fill - direction.sign * stopDistance
        val target = fill + direction.sign * stopDistance * config.rewardMultiple

        // Sizing sees current equity and the margin already committed by open positions.
        val sizing = RiskManager.size(inst, equity(frames), config, fill, stop, marginUsed())
        if (!sizing.isTradable) return null

        val pos = Position(
            id = nextId++,
            symbol = inst.symbol,
            display = inst.display,
            direction = direction,
            lots = sizing.lots,
            entryPrice = fill,
            stopLoss = stop,
            takeProfit = target,
            initialStop = stop,
            riskUsd = sizing.riskUsd,
            marginUsd = sizing.marginUsd,
            confidence = signal.confidence,
            openedAt = now,
            openReason = Rationale.headline(signal),
            peakPrice = fill,
        )
        openPositions += pos
        tradesToday++

        val ev = BotEvent(
            now, BotEvent.Kind.OPEN,
            "${if (manual) "Manual" else "AI"} ${direction.label} ${inst.display} ${Fmt.decimals(sizing.lots, 2)} lots",
            "Entry ${inst.formatPrice(fill)} · stop ${inst.formatPrice(stop)} (${Fmt.decimals(sizing.stopPips, 1)}p) · " +
                "target ${inst.formatPrice(target)} · risking ${Fmt.usd(sizing.riskUsd)} at ${Fmt.decimals(signal.confidence, 0)}% conviction",
        )
        events += ev
        trimEvents()
        return ev
    }

    private fun closePosition(
        pos: Position,
        frame: MarketFrame,
        exitPrice: Double,
        reason: ExitReason,
        now: Long,
    ): BotEvent {
        val inst = frame.instrument
        // Realized PnL at the given exit price is what moves the balance; the costs below are
        // recorded only.
        val pnl = pos.pnlUsd(inst, exitPrice)
        val pips = pos.pips(inst, exitPrice)
        val r = pos.rMultiple(inst, exitPrice)

        // Execution cost breakdown.
        val usdPerPipPerLot = inst.pipValuePerLotUsd(exitPrice)
        // Spread and slippage are reporting figures stored on the ClosedTrade and are not deducted
        // from pnl or balance.
        val pipValueUsd = usdPerPipPerLot * pos.lots
        val spreadCost = inst.spreadPips * pipValueUsd
        val slippage = if (reason == ExitReason.STOP_LOSS || reason == ExitReason.TRAILING_STOP) {
            // Slippage counts pips between the fill and the current stop. Example: stop 1.0980,
            // exit 1.0975, pip 0.0001 gives 5 pips times pipValueUsd.
            abs(exitPrice - pos.stopLoss) / inst.pipSize * pipValueUsd
        } else 0.0

        openPositions.removeAll { it.id == pos.id }
        balance += pnl
        closedTrades += ClosedTrade(
            id = pos.id,
            symbol = pos.symbol,
            display = pos.display,
            direction = pos.direction,
            lots = pos.lots,
            entryPrice = pos.entryPrice,
            exitPrice = exitPrice,
            pips = pips,
            pnlUsd = pnl,
            rMultiple = r,
            confidence = pos.confidence,
            openedAt = pos.openedAt,
            closedAt = now,
            reason = reason,
            spreadCostUsd = spreadCost,
            slippageUsd = slippage,
        )
        // Keeps the newest MAX_HISTORY trades, so stats() covers only that retained window.
        if (closedTrades.size > MAX_HISTORY) closedTrades.removeAt(0)

        val ev = BotEvent(
            now,
            if (pnl >= 0.0) BotEvent.Kind.CLOSE_WIN else BotEvent.Kind.CLOSE_LOSS,
            "${reason.label} — ${pos.display} ${pos.direction.label}",
            "${Fmt.signedUsd(pnl)} · ${Fmt.pips(pips)} pips · ${Fmt.decimals(r, 2)}R at ${inst.formatPrice(exitPrice)}",
        )
        events += ev
        trimEvents()
        return ev
    }

    private fun enforceDailyLossLimit(now: Long, frames: Map<String, MarketFrame>, produced: MutableList<BotEvent>) {
        // Once any halt is set, the check is skipped entirely.
        if (haltReason != null) return
        val dayPnlPct = snapshot(frames).dayPnlPct
        // Example: with a 3% limit, a day PnL of −3.1% latches the halt.
        if (dayPnlPct <= -config.maxDailyLossPct) {
            haltReason = RiskManager.Veto.DailyLossLimit.reason
            val ev = BotEvent(
                now, BotEvent.Kind.WARNING,
                "Daily loss limit hit (${Fmt.decimals(config.maxDailyLossPct, 1)}%)",
                "Down ${Fmt.decimals(dayPnlPct, 2)}% today. No new trades until the session rolls.",
            )
            events += ev
            trimEvents()
            produced += ev
        }
    }

    private fun enforceMarginCall(now: Long, frames: Map<String, MarketFrame>, produced: MutableList<BotEvent>) {
        val used = marginUsed()
        // With no margin in use there is no level to test.
        if (used <= 0.0) return
        val level = equity(frames) / used * 100.0
        // Example: equity 1,400 on 3,000 of margin is 46.7%, under 50, so the whole book is
        // closed.
        if (level < MARGIN_CALL_LEVEL_PCT) {
            val ev = BotEvent(
                now, BotEvent.Kind.WARNING,
                "Margin call at ${Fmt.decimals(level, 0)}%",
                "Every position force-closed. This is what over-leverage looks like.",
            )
            events += ev
            trimEvents()
            produced += ev
            produced += closeAll(frames, now, ExitReason.RISK_HALT)
            // Set after closeAll, and the day roll does not clear this reason.
            haltReason = "Margin call — reset the account or lower the risk config"
        }
    }

    private fun rollDayIfNeeded(now: Long, frames: Map<String, MarketFrame>, produced: MutableList<BotEvent>) {
        // Runs on the first step and whenever time moves backwards; both baselines re-anchor from
        // live equity, and the early return skips halt clearing on that tick.
        if (!sessionAnchored || now < dayAnchor) {
            sessionAnchored = true
            dayAnchor = now
            weekAnchor = now
            dayStartEquity = equity(frames)
            weekStartEquity = dayStartEquity
            tradesToday = 0
            return
        }
        // Weeks run from the last anchor tick, not calendar boundaries, so the anchor drifts to
        // whichever tick first passes seven days.
        if (now - weekAnchor >= WEEK_MILLIS) {
            weekAnchor = now
            weekStartEquity = equity(frames)
        }
        // Days work the same way: 24 hours from the previous anchor, measured at tick time.
        if (now - dayAnchor < DAY_MILLIS) return
        dayAnchor = now
        dayStartEquity = equity(frames)
        tradesToday = 0
        // Only the daily-loss halt is lifted; a margin-call halt survives the roll.
        if (haltReason == RiskManager.Veto.DailyLossLimit.reason) {
            haltReason = null
            val ev = BotEvent(now, BotEvent.Kind.INFO, "New session", "Daily loss limit reset — bot is live again")
            events += ev
            trimEvents()
            produced += ev
        }
    }

    /** Closing longs means selling, so they exit at the bid. */
    private fun exitPrice(pos: Position, quote: MarketQuote): Double =
        if (pos.direction == Direction.BUY) quote.bid else quote.ask

    private fun replace(old: Position, updated: Position) {
        val idx = openPositions.indexOfFirst { it.id == old.id }
        // Does nothing if the position was already removed.
        if (idx >= 0) openPositions[idx] = updated
    }

    private fun pushEvent(now: Long, kind: BotEvent.Kind, title: String, detail: String) {
        events += BotEvent(now, kind, title, detail)
        trimEvents()
    }

    private fun trimEvents() {
        // Drops the oldest first, keeping the newest MAX_EVENTS entries.
        while (events.size > MAX_EVENTS) events.removeAt(0)
    }

    companion object {
        const val DEFAULT_BALANCE = 10_000.0
        private const val MAX_EVENTS = 120
        private const val MAX_HISTORY = 400
        private const val DAY_MILLIS = 86_400_000L
        private const val WEEK_MILLIS = 7L * 86_400_000L
        /**
         * Margin level is equity over used margin in percent, as computed in snapshot and
         * enforceMarginCall.
         */
        private const val MARGIN_CALL_LEVEL_PCT = 50.0
    }
}
