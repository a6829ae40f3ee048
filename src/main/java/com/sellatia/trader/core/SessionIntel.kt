/*
 * Turns market frames, signals and closed trades into a pre-session briefing and a post-session
 * report. briefing ranks the frames' signals by confidence once, then draws a three-item watch
 * list and up to three trade candidates from that ranking. Each candidate is priced through
 * RiskManager.size and given an estimated holding time. report works only from closed trades and
 * the scan result, using a fixed half-dollar band to separate wins, losses and flat trades. The
 * object keeps no state, so the calls can be made in any order.
 */
package com.sellatia.trader.core

/**
 * Pre-session briefing and post-session report.
 */
object SessionIntel {

    const val EVENTS_PLACEHOLDER =
        "Economic calendar not connected in this build. When live, high-impact releases will pause new entries in a configurable window."

    /**
     * Builds the pre-session briefing from the current signals; null when no
     * frame carries a signal.
     */
    fun briefing(
        frames: Map<String, MarketFrame>,
        config: AgentConfig,
        equity: Double,
        remainingBudget: Double,
        tradesToday: Int,
        objectiveLine: String,
    ): SessionBriefing? {
        // Frames without a signal are dropped here, so a watchlist where every frame lacks a
        // signal yields null rather than an empty briefing.
        val signals = frames.values.mapNotNull { it.signal }
        if (signals.isEmpty()) return null

        val regime = dominantRegime(signals)
        // HOLD signals count toward this average too, because it is taken before any filtering.
        val avgAtr = signals.map { it.atrPips }.average()
        // This one ordering feeds both the watch list and the priorities, so each leads with the
        // highest-confidence signal.
        val sorted = signals.sortedByDescending { it.confidence }

        // Directional bias, read off each signal's action and regime.
        val bias = sorted.take(3).map { s ->
            val direction = when (s.action) {
                SignalAction.BUY -> "long bias, ${s.regime.label.lowercase()}"
                SignalAction.SELL -> "short bias, ${s.regime.label.lowercase()}"
                SignalAction.HOLD -> "no directional read"
            }
            SessionBriefing.Watch(s.display, direction, s.confidence)
        }

        // HOLD and low-confidence signals are removed before take(3). A symbol with no frame or
        // instrument is dropped after the take, so it is not replaced by a fourth signal and fewer
        // than three candidates can result.
        val priorities = sorted
            .filter { it.action != SignalAction.HOLD && it.confidence >= config.minConfidence }
            .take(3)
            .mapNotNull { s -> frames[s.symbol]?.instrument?.let { candidate(s, it, config, equity) } }

        val conditions = buildString {
            append("Average ATR across the watchlist ${Fmt.decimals(avgAtr, 1)} pips — ")
            append(volatilityWord(signals))
        }

        val risk = buildString {
            append("Per trade ${Money.rupees(config.riskPerTradeInr)} (${Fmt.pct(config.riskPerTradePct, 1)})")
            // remainingBudget is in USD and is converted with usdInr, while dailyBudgetInr is
            // already in rupees.
            append(" · remaining today ${Money.rupees(Money.inr(remainingBudget, config.usdInr))} of ${Money.rupees(config.dailyBudgetInr)}")
            append(" · ${tradesToday}/${config.maxTradesPerDay} trades used")
        }

        return SessionBriefing(
            regime,
            regime.description,
            conditions,
            bias,
            EVENTS_PLACEHOLDER,
            risk,
            priorities,
            objectiveLine,
        )
    }

    fun candidate(
        signal: TradeSignal,
        instrument: Instrument,
        config: AgentConfig,
        equity: Double,
    ): SessionBriefing.Candidate {
        val sizing = RiskManager.size(instrument, equity, config, signal.entry, signal.stopLoss, 0.0)
        // The reward scales the rupee risk by the signal's ratio, e.g. ₹500 at 2.0R gives ₹1000.
        val risk = Money.inr(sizing.riskUsd, config.usdInr)
        val reward = risk * signal.riskReward

        // The strongest weighted vote on the signal's own side (any side for a HOLD).
        val supporting = signal.votes.filter {
            when (signal.action) {
                SignalAction.BUY -> it.score > 0
                SignalAction.SELL -> it.score < 0
                SignalAction.HOLD -> true
            }
        }.maxByOrNull { kotlin.math.abs(it.score * it.weight) }
        // Opposing votes must pass a 0.15 threshold, so a BUY ignores scores between -0.15 and 0.
        // They are ranked by raw score, whereas supporting uses score times weight.
        val against = when (signal.action) {
            SignalAction.BUY -> signal.votes.filter { it.score < -0.15 }.minByOrNull { it.score }
            SignalAction.SELL -> signal.votes.filter { it.score > 0.15 }.maxByOrNull { it.score }
            SignalAction.HOLD -> null
        }
        val expectedMinutes = estimatedHoldingMinutes(signal)

        return SessionBriefing.Candidate(
            signal = signal,
            instrument = instrument,
            riskInr = risk,
            rewardInr = reward,
            holdingMinutes = expectedMinutes,
            reasonToTrade = supporting?.let { "${it.name}: ${it.note.lowercase()}" }
                ?: "Weighted consensus favours the trade",
            reasonNotToTrade = against?.let { "${it.name}: ${it.note.lowercase()}" }
                ?: "Nothing in the ensemble argues the other side right now",
            whatCanGoWrong = "A move of ${Fmt.decimals(signal.stopPips, 1)} pips against you closes the trade for ${Money.rupees(risk)}. A gap through the stop costs more than that.",
            exitPlan = "Stop ${instrument.formatPrice(signal.stopLoss)}. Break-even at ${Fmt.decimals(config.breakEvenAtR, 1)}R, then the stop trails 75% of the original risk. Target ${instrument.formatPrice(signal.takeProfit)} at ${Fmt.decimals(signal.riskReward, 1)}R.",
        )
    }

    /**
     * Rough holding-time estimate: the square of the target distance in ATRs,
     * clamped to 5..1440 minutes. Zero when ATR is not positive.
     */
    fun estimatedHoldingMinutes(signal: TradeSignal): Long {
        // Guards the division below against a zero or negative ATR.
        if (signal.atrPips <= 0) return 0L
        val barsToTarget = (signal.targetPips / signal.atrPips)
        // toLong truncates before the clamp. A 30-pip target with a 10-pip ATR gives 3 × 3 = 9
        // minutes; a 5-pip target gives 0.25² → 0, raised to 5.
        return (barsToTarget * barsToTarget).toLong().coerceIn(5, 1440)
    }

    fun report(
        trades: List<ClosedTrade>,
        unrealised: Double,
        scan: ScanResult,
        config: AgentConfig,
        objectiveStatus: String,
    ): SessionReport {
        // A trade counts as a win or loss only beyond ±BREAK_EVEN_USD, so a 0.30 USD gain is
        // counted as flat.
        val wins = trades.count { it.pnlUsd > BREAK_EVEN_USD }
        val losses = trades.count { it.pnlUsd < -BREAK_EVEN_USD }
        val flat = trades.size - wins - losses
        val lessons = buildList {
            // The check uses the rejected list, but the count printed comes from noTradeDecisions.
            if (scan.rejected.isNotEmpty()) {
                add("${scan.noTradeDecisions} setup(s) declined this session — reasons above.")
            }
            if (trades.isEmpty()) add(Objective.NO_TRADE_MESSAGE)
            add("Daily budget ${Money.rupees(config.dailyBudgetInr)} · ${config.maxTradesPerDay} trades allowed per session.")
        }
        return SessionReport(
            realisedPnl = trades.sumOf { it.pnlUsd },
            unrealisedPnl = unrealised,
            trades = trades.size,
            wins = wins,
            losses = losses,
            breakEven = flat,
            best = trades.maxByOrNull { it.pnlUsd },
            worst = trades.minByOrNull { it.pnlUsd },
            byExitReason = trades.groupingBy { it.reason.label }
                .eachCount().entries.sortedByDescending { it.value }.map { it.key to it.value },
            spreadCost = trades.sumOf { it.spreadCostUsd },
            slippageCost = trades.sumOf { it.slippageUsd },
            declined = scan.reasonCounts,
            nextSessionNotes = lessons,
            objectiveStatus = objectiveStatus,
        )
    }

    /**
     * eachCount keeps first-seen order and maxByOrNull returns the first maximum, so on a tie the
     * regime met first in the list wins. RANGE is returned only for an empty list.
     */
    private fun dominantRegime(signals: List<TradeSignal>): MarketRegime =
        signals.groupingBy { it.regime }.eachCount().maxByOrNull { it.value }?.key ?: MarketRegime.RANGE

    private fun volatilityWord(signals: List<TradeSignal>): String {
        val expanding = signals.count { it.regime == MarketRegime.VOLATILE }
        val quiet = signals.count { it.regime == MarketRegime.QUIET }
        // Equal counts, including both zero, fall through to "normal".
        return when {
            expanding > quiet && expanding > 0 -> "expanding, stops will be wider and sizes smaller"
            quiet > expanding && quiet > 0 -> "compressed, fewer qualifying setups"
            else -> "normal"
        }
    }

    /**
     * Half a dollar either side of zero, in the same USD units as pnlUsd.
     */
    private const val BREAK_EVEN_USD = 0.50
}
