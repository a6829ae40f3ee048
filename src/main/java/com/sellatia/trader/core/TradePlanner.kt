/*
 * Turns a trade signal into a complete, readable trade plan and renders it as plain text. build
 * asks RiskManager for lot size, risk, margin and per-lot pip value, then derives per-target pips,
 * R-multiples and close percentages, the dollar reward at the main target, and an entry zone from
 * ATR. Two private helpers write the invalidation sentence and the management steps. asText only
 * reads a finished plan and formats prices through the instrument it is given. TARGET_SPLIT drives
 * both each target's closePct and the first management line.
 */
package com.sellatia.trader.core

import kotlin.math.abs

/**
 * Converts a [TradeSignal] into a complete, human [TradePlan], running sizing via
 * [RiskManager].
 *
 * The plan carries exact sizing, exact numbers, plain-English thesis and
 * invalidation, and a management ladder.
 */
object TradePlanner {

    /** Partial-take schedule: close 40 / 40 / 20 across the three targets. */
    private val TARGET_SPLIT = listOf(40, 40, 20)

    /**
     * Sizing depends on the entry-to-stop distance and on marginAlreadyUsed, both passed straight
     * through to RiskManager.size.
     */
    fun build(
        instrument: Instrument,
        signal: TradeSignal,
        config: AgentConfig,
        equity: Double,
        marginAlreadyUsed: Double,
    ): TradePlan {
        val direction = signal.direction
        val sizing = RiskManager.size(
            instrument = instrument,
            equity = equity,
            config = config,
            entry = signal.entry,
            stopLoss = signal.stopLoss,
            marginAlreadyUsed = marginAlreadyUsed,
        )

        // One R is the entry-to-stop distance. When entry equals stop, every target's R-multiple
        // is reported as 0.0 to avoid dividing by zero. Example: entry 1.1000, stop 1.0950 and TP
        // 1.1100 give rDistance 0.0050, so the target is 2.0R and, with pipSize 0.0001, 100 pips.
        val rDistance = abs(signal.entry - signal.stopLoss)

        val targets = signal.takeProfits.mapIndexed { i, tp ->
            val pips = abs(tp - signal.entry) / instrument.pipSize
            // closePct comes from TARGET_SPLIT by index, so a fourth or later target gets 0.
            // asText then prints that target without a close clause.
            TradePlan.Target(
                label = "TP${i + 1}",
                price = tp,
                pips = pips,
                rMultiple = if (rDistance > 0) {
                    abs(tp - signal.entry) / rDistance
                } else {
                    0.0
                },
                closePct = TARGET_SPLIT.getOrElse(i) { 0 },
            )
        }

        // The reward uses TP2 when there are at least two targets, otherwise the only target, and
        // is 0.0 when there are none. sizing.pipValueUsd is treated as a per-lot value. Example:
        // 100 pips × 10 USD × 0.5 lots = 500 USD.
        val fullRewardUsd = targets.let { tgs ->
            // Main target is TP2 (index 1), falling back to the last target.
            val main = tgs.getOrNull(1) ?: tgs.lastOrNull()
            if (main != null) main.pips * sizing.pipValueUsd * sizing.lots else 0.0
        }

        // The entry zone spans 18% of ATR on each side of entry. Example: ATR 0.0020 gives
        // ±0.00036 around entry.
        val zoneHalf = signal.atr * 0.18
        // riskReward reads the same main target as the reward and falls back to
        // config.rewardMultiple when there are no targets. The plan's pipValueUsd is the total per
        // pip for the sized lots. In sizingNote, a rejection message wins over the margin-cap
        // note.
        return TradePlan(
            symbol = instrument.symbol,
            display = instrument.display,
            action = signal.action,
            confidence = signal.confidence,
            regime = signal.regime,
            entry = signal.entry,
            entryZoneLow = signal.entry - zoneHalf,
            entryZoneHigh = signal.entry + zoneHalf,
            stopLoss = signal.stopLoss,
            stopPips = signal.stopPips,
            targets = targets,
            lots = sizing.lots,
            riskUsd = sizing.riskUsd,
            riskPct = if (equity > 0) sizing.riskUsd / equity * 100.0 else 0.0,
            rewardUsd = fullRewardUsd,
            riskReward = (targets.getOrNull(1) ?: targets.lastOrNull())?.rMultiple ?: config.rewardMultiple,
            marginUsd = sizing.marginUsd,
            pipValueUsd = sizing.lots * sizing.pipValueUsd,
            thesis = signal.rationale,
            invalidation = invalidation(instrument, signal),
            management = management(config, direction, instrument, signal),
            sizingNote = sizing.rejection
                ?: if (sizing.cappedByMargin) {
                    "Size capped by available margin, not by the risk budget"
                } else {
                    null
                },
            config = config,
            timestamp = signal.timestamp,
        )
    }

    /**
     * The sentence depends on the action, not the direction. The price named is the stop,
     * formatted for the instrument.
     */
    private fun invalidation(instrument: Instrument, signal: TradeSignal): String {
        return when (signal.action) {
            SignalAction.BUY ->
                "A close below ${instrument.formatPrice(signal.stopLoss)} (${Fmt.decimals(signal.stopPips, 1)} pips of room) means" +
                    " the buyers failed — the idea is dead."
            SignalAction.SELL ->
                "A close above ${instrument.formatPrice(signal.stopLoss)} (${Fmt.decimals(signal.stopPips, 1)} pips of room) means" +
                    " the sellers failed — the idea is dead."
            SignalAction.HOLD ->
                "Nothing to invalidate — the models disagree, so there is no position to defend."
        }
    }

    private fun management(
        config: AgentConfig,
        direction: Direction?,
        instrument: Instrument,
        signal: TradeSignal,
    ): List<String> {
        // A signal without a direction gets a single line telling the reader to wait for the
        // confidence threshold. No price levels are computed in that case.
        if (direction == null) {
            return listOf(
                "Wait for the ensemble to reach ${Fmt.decimals(config.minConfidence, 0)}% " +
                    "conviction before committing.",
            )
        }
        val risk = abs(signal.entry - signal.stopLoss)
        // Break-even and trail levels sit a set number of R from entry, on the profit side given
        // by direction.sign. Example: entry 1.1000, risk 0.0050 and breakEvenAtR 1.0 give 1.1050
        // with sign +1, or 1.0950 with sign −1.
        val breakEvenPrice = signal.entry + direction.sign * risk * config.breakEvenAtR
        val trailPrice = signal.entry + direction.sign * risk * config.trailAtR
        return listOf(
            "Take ${TARGET_SPLIT[0]}% off at TP1 and pull the stop to entry once price reaches " +
                "${instrument.formatPrice(breakEvenPrice)} " +
                "(${Fmt.decimals(config.breakEvenAtR, 1)}R).",
            "From ${instrument.formatPrice(trailPrice)} " +
                "(${Fmt.decimals(config.trailAtR, 1)}R) the stop trails 75% of the " +
                "original risk behind price.",
            "Hard rule: the account stops trading for the day at -" +
                "${Fmt.decimals(config.maxDailyLossPct, 1)}%, no exceptions.",
            "One position per pair. Max ${config.maxOpenPositions} open at once on " +
                "${config.displayName}.",
        )
    }

    /** Plain-text rendering of a plan. */
    fun asText(plan: TradePlan, instrument: Instrument): String = buildString {
        appendLine("${plan.display} — ${plan.action} (${Fmt.decimals(plan.confidence, 0)}% conviction)")
        appendLine("Regime: ${plan.regime.label} · Profile: ${plan.config.displayName}")
        appendLine()
        appendLine("Entry     ${instrument.formatPrice(plan.entryZoneLow)} – " +
            instrument.formatPrice(plan.entryZoneHigh))
        appendLine("Stop      ${instrument.formatPrice(plan.stopLoss)}  " +
            "(${Fmt.decimals(plan.stopPips, 1)} pips)")
        // Each target line shows its pips and R to two decimals. The close percentage is added
        // only when it is positive.
        for (t in plan.targets) {
            appendLine(
                "${t.label.padEnd(9)} ${instrument.formatPrice(t.price)}  " +
                    "(${Fmt.decimals(t.pips, 1)} pips, ${Fmt.decimals(t.rMultiple, 2)}R" +
                    if (t.closePct > 0) ", close ${t.closePct}%)" else ")",
            )
        }
        appendLine()
        // The value printed per pip is the plan's total for the sized lots, not the per-lot value.
        appendLine("Size      ${Fmt.decimals(plan.lots, 2)} lots · ${Fmt.usd(plan.pipValueUsd)} per pip")
        appendLine("Risk      ${Fmt.usd(plan.riskUsd)} (${Fmt.decimals(plan.riskPct, 2)}% of equity)")
        appendLine("Reward    ${Fmt.usd(plan.rewardUsd)} at ${Fmt.decimals(plan.riskReward, 2)}R")
        // Leverage is printed as a whole-number ratio taken from the plan's stored config.
        appendLine("Margin    ${Fmt.usd(plan.marginUsd)} at 1:${Fmt.decimals(plan.config.leverage, 0)}")
        appendLine()
        appendLine("Why:")
        for (line in plan.thesis) appendLine("  • $line")
        appendLine()
        appendLine("Invalidation: ${plan.invalidation}")
        appendLine()
        appendLine("Management:")
        for (line in plan.management) appendLine("  • $line")
        appendLine()
        appendLine("Simulated paper trading. Not financial advice.")
    }
}
