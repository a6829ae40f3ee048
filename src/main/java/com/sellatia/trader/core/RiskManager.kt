package com.sellatia.trader.core

import kotlin.math.abs
import kotlin.math.floor

/**
 * Deterministic risk governance.
 *
 * Sizes positions, vetoes signals that break a configured limit and trails
 * stops. Every limit failure produces a human-readable [Veto] reason.
 */
object RiskManager {

    const val MIN_LOTS = 0.01
    const val MAX_LOTS = 100.0

    /** Spread above this fraction of the target kills a trade. */
    private const val MAX_SPREAD_RATIO = 0.35

    data class Sizing(
        val lots: Double,
        val riskUsd: Double,
        val stopPips: Double,
        val marginUsd: Double,
        val pipValueUsd: Double,
        val cappedByMargin: Boolean,
        val rejection: String?
    ) {
        val isTradable get() = rejection == null && lots >= MIN_LOTS
    }

    sealed class Veto(val reason: String) {
        data object DailyLossLimit : Veto("Daily loss limit reached — bot stood down for the session")
        data object WeeklyLossLimit : Veto("Weekly risk budget consumed — bot stood down for the week")
        data object TradeLimitReached : Veto("Daily trade limit reached")
        data object MaxPositions : Veto("Maximum open positions reached")
        data object AlreadyOpen : Veto("Already holding this pair")
        data object LowConfidence : Veto("AI confidence below your package threshold")
        data object SpreadTooWide : Veto("Spread too wide relative to the target")
        data object NoMargin : Veto("Not enough free margin")
        data object TooSmall : Veto("Position would round to below the minimum lot")
    }

    /**
     * Size a position so that hitting the stop loses
     * [AgentConfig.riskPerTradePct] of equity, then cap it by available margin.
     */
    fun size(
        instrument: Instrument,
        equity: Double,
        config: AgentConfig,
        entry: Double,
        stopLoss: Double,
        marginAlreadyUsed: Double
    ): Sizing {
        val stopDistance = abs(entry - stopLoss)
        val pipValue = instrument.pipValuePerLotUsd(entry)
        // A zero stop distance, pip value or equity would make the risk division meaningless, so
        // sizing stops here with zero lots.
        if (stopDistance <= 0.0 || pipValue <= 0.0 || equity <= 0.0) {
            return Sizing(0.0, 0.0, 0.0, 0.0, pipValue, false, Veto.TooSmall.reason)
        }

        val stopPips = stopDistance / instrument.pipSize
        val riskBudgetUsd = equity * config.riskPerTradePct / 100.0
        // For example, 10,000 equity at 1% gives a 100 USD budget. With a 50-pip stop at 10 USD
        // per pip, that is 0.2 lots.
        val lotsFromRisk = riskBudgetUsd / (stopPips * pipValue)

        // Margin cap: this trade's margin must fit inside the free slice of the
        // global budget.
        val marginBudget = (equity * config.maxMarginUtilisationPct / 100.0 - marginAlreadyUsed)
            .coerceAtLeast(0.0)
        val marginPerLot = instrument.notionalUsd(1.0, entry) / config.leverage
        // A non-positive margin per lot allows zero lots, which ends in a NoMargin rejection.
        val lotsFromMargin = if (marginPerLot > 0) marginBudget / marginPerLot else 0.0

        // The margin flag is computed before the MAX_LOTS clamp, so a trade limited only by
        // MAX_LOTS is not reported as margin-capped. The flag decides whether a too-small size is
        // rejected as NoMargin or TooSmall.
        val cappedByMargin = lotsFromMargin < lotsFromRisk
        val lots = minOf(lotsFromRisk, lotsFromMargin, MAX_LOTS)
            .let { roundLots(it) }

        if (lots < MIN_LOTS) {
            return Sizing(
                lots = 0.0,
                riskUsd = 0.0,
                stopPips = stopPips,
                marginUsd = 0.0,
                pipValueUsd = pipValue,
                cappedByMargin = cappedByMargin,
                rejection = if (cappedByMargin) Veto.NoMargin.reason else Veto.TooSmall.reason
            )
        }
        // Risk and margin are recomputed from the rounded-down lots, so riskUsd never exceeds the
        // budget.
        return Sizing(
            lots = lots,
            riskUsd = lots * stopPips * pipValue,
            stopPips = stopPips,
            marginUsd = lots * marginPerLot,
            pipValueUsd = pipValue,
            cappedByMargin = cappedByMargin,
            rejection = null
        )
    }

    /**
     * Should this signal be allowed to fire right now?
     * Returns a [Veto] when not, or null when the trade may proceed.
     */
    fun veto(
        signal: TradeSignal,
        config: AgentConfig,
        openPositions: List<Position>,
        dayPnlPct: Double,
        spreadPips: Double,
        weekPnlPct: Double = 0.0,
        tradesToday: Int = 0
    ): Veto? {
        // Checks run in a fixed order and the first failure wins, so the loss limits are always
        // reported before any other reason.
        if (dayPnlPct <= -config.maxDailyLossPct) return Veto.DailyLossLimit
        // Total weekly risk budget.
        if (weekPnlPct <= -config.maxWeeklyLossPct) return Veto.WeeklyLossLimit
        // Package-imposed cap on number of trades per day.
        if (tradesToday >= config.maxTradesPerDay) return Veto.TradeLimitReached
        if (openPositions.size >= config.maxOpenPositions) return Veto.MaxPositions
        if (openPositions.any { it.symbol == signal.symbol }) return Veto.AlreadyOpen
        // A HOLD signal is reported as LowConfidence even when its confidence is high.
        if (signal.action == SignalAction.HOLD || signal.confidence < config.minConfidence) {
            return Veto.LowConfidence
        }
        // For example, with a 20-pip target any spread above 7 pips vetoes the trade.
        if (spreadPips > signal.targetPips * MAX_SPREAD_RATIO) return Veto.SpreadTooWide
        return null
    }

    /**
     * Break-even and R-multiple trailing stops. Returns the new stop to apply
     * (may equal the existing stop if nothing should change).
     */
    fun trailStop(
        position: Position,
        config: AgentConfig,
        price: Double
    ): Double {
        val riskDistance = abs(position.entryPrice - position.initialStop)
        if (riskDistance <= 0.0) return position.stopLoss
        // Multiplying by the direction sign makes movedR positive when in profit for both long and
        // short positions.
        val movedR =
            (price - position.entryPrice) * position.direction.sign / riskDistance
        val sign = position.direction.sign

        val candidate = when {
            // The 1e-9 tolerance lets a move landing exactly on the threshold count despite float
            // error. The trailing branch is tested first, so it wins when both thresholds are met.
            movedR >= config.trailAtR - 1e-9 ->
                // trail 0.75R behind the current price
                price - sign * riskDistance * TRAIL_FRACTION
            movedR >= config.breakEvenAtR - 1e-9 ->
                // break-even plus 5% of the risk distance
                position.entryPrice + sign * riskDistance * 0.05
            else -> return position.stopLoss
        }
        // Only ever tighten, never loosen.
        return if (sign > 0) maxOf(position.stopLoss, candidate) else minOf(position.stopLoss, candidate)
    }

    private const val TRAIL_FRACTION = 0.75

    /** Rounds down to 0.01-lot increments. */
    fun roundLots(lots: Double): Double =
        floor(lots * 100.0 + 1e-9) / 100.0
}
