package com.sellatia.trader.core

import kotlin.math.abs

/**
 * Builds the human-readable explanation shown to the trader for every decision: what the market is doing,
 * which model leads and on which side, who argues against it, how volatile the market is, and the price
 * at which the idea is proven wrong.
 */
object Rationale {

    fun build(
        instrument: Instrument,
        s: IndicatorSnapshot,
        regime: MarketRegime,
        action: SignalAction,
        votes: List<StrategyVote>
    ): List<String> {
        // The result always has four lines, or five when a BUY or SELL has dissent or no
        // opposition.
        val lines = mutableListOf<String>()

        // 1. What is the market doing? Always the first line.
        lines += "${regime.label}: ${regime.description.lowercase()}"

        // 2. The strongest opinion, and on which side.
        val lead = votes.maxByOrNull { abs(it.score * it.weight) }
        // The lead is picked by weighted magnitude, but only its raw score must exceed 0.05 in
        // magnitude. A heavily weighted weak vote can therefore lead and still produce the neutral
        // line.
        if (lead != null && abs(lead.score) > 0.05) {
            val side = if (lead.score > 0) "long" else "short"
            lines += "${lead.name} leads the $side case — ${lead.note.lowercase()}"
        } else {
            lines += "No model has a strong read — the ensemble is close to neutral"
        }

        // 3. The strongest dissent against the chosen action.
        val dissent = when (action) {
            // Only votes beyond 0.15 against the action count as dissent, and the most extreme one
            // wins.
            SignalAction.BUY -> votes.filter { it.score < -0.15 }.minByOrNull { it.score }
            SignalAction.SELL -> votes.filter { it.score > 0.15 }.maxByOrNull { it.score }
            SignalAction.HOLD -> null
        }
        if (dissent != null) {
            lines += "Objection from ${dissent.name}: ${dissent.note.lowercase()}"
        } else if (action != SignalAction.HOLD) {
            lines += "No model is arguing the other side"
        }

        // 4. How much room the trade needs.
        val volLabel = when {
            s.atrExpansion >= 1.4 -> "expanding fast"
            s.atrExpansion <= 0.75 -> "compressed"
            else -> "normal"
        }
        // ATR is converted to pips by dividing by pipSize, e.g. 0.0012 / 0.0001 = 12.0 pips.
        lines += "Volatility $volLabel — ATR ${Fmt.decimals(s.atr / instrument.pipSize, 1)} pips " +
            "(${Fmt.decimals(s.atrPct, 2)}% of price)"

        // 5. The falsifier: exactly what would prove this wrong.
        when (action) {
            SignalAction.BUY -> lines += "Idea fails below ${instrument.formatPrice(s.ema50)} — losing the 50 EMA kills the long"
            SignalAction.SELL -> lines += "Idea fails above ${instrument.formatPrice(s.ema50)} — reclaiming the 50 EMA kills the short"
            SignalAction.HOLD -> lines += "Standing aside until the models line up or volatility expands"
        }
        return lines
    }

    /** A one-line summary of a signal. */
    fun headline(signal: TradeSignal): String {
        val verb = when (signal.action) {
            SignalAction.BUY -> "Long"
            SignalAction.SELL -> "Short"
            SignalAction.HOLD -> "Flat"
        }
        // HOLD omits confidence, stop and target.
        return if (signal.action == SignalAction.HOLD) {
            "Flat ${signal.display} — ${signal.regime.label.lowercase()}, no consensus"
        } else {
            "$verb ${signal.display} @ ${Fmt.decimals(signal.confidence, 0)}% conviction, " +
                "${Fmt.decimals(signal.stopPips, 1)}p stop for ${Fmt.decimals(signal.targetPips, 1)}p"
        }
    }
}
