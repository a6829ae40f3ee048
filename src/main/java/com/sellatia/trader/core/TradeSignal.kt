/*
 * Carries one trading signal for a symbol: the action with its scores, entry, stop and target
 * prices, pip distances, regime, strategy votes and reasons. Derived properties give a trade side
 * and one target price.
 */
package com.sellatia.trader.core

data class TradeSignal(
    val symbol: String,
    val display: String,
    val action: SignalAction,
    val confidence: Double,
    val netScore: Double,
    val agreement: Double,
    val price: Double,
    val entry: Double,
    val stopLoss: Double,
    val takeProfits: List<Double>,
    val atr: Double,
    val atrPips: Double,
    val stopPips: Double,
    val targetPips: Double,
    val riskReward: Double,
    val regime: MarketRegime,
    val votes: List<StrategyVote>,
    val rationale: List<String>,
    val timestamp: Long,
) {
    val direction: Direction?
        get() = when (action) {
            SignalAction.BUY -> Direction.BUY
            SignalAction.SELL -> Direction.SELL
            // HOLD has no side, so callers must handle a null direction.
            SignalAction.HOLD -> null
        }

    /** The second target, falling back to the last one, then to [entry]. */
    val takeProfit: Double get() = takeProfits.getOrElse(1) { takeProfits.lastOrNull() ?: entry }
}
