/*
 * Computes summary statistics over a list of closed trades. These include an equity curve built
 * from a starting balance and the largest percentage drawdown on that curve. The function of calls
 * the other helpers. Trade order matters only for the curve and the drawdown, since the other sums
 * do not depend on order.
 */
package com.sellatia.trader.core

import kotlin.math.abs

/**
 * Derives statistics from the closed-trade ledger: expectancy (avg R),
 * profit factor, drawdown, and win-rate breakdowns.
 */
object Performance {

    fun of(trades: List<ClosedTrade>, startingBalance: Double): PerformanceStats {
        if (trades.isEmpty()) return PerformanceStats.EMPTY
        val wins = trades.filter { it.pnlUsd > 0.0 }
        // Break-even trades count as losses here, so wins plus losses always equals the trade
        // count.
        val losses = trades.filter { it.pnlUsd <= 0.0 }
        val grossProfit = wins.sumOf { it.pnlUsd }
        val grossLoss = abs(losses.sumOf { it.pnlUsd })
        val winRate = wins.size.toDouble() / trades.size * 100.0
        val net = grossProfit - grossLoss
        // With no losing P&L, the factor is infinity instead of a division by zero, so callers
        // that display it must handle that value.
        val profitFactor = if (grossLoss <= 1e-9) Double.POSITIVE_INFINITY else grossProfit / grossLoss
        val avgR = trades.sumOf { it.rMultiple } / trades.size
        val avgWin = if (wins.isEmpty()) 0.0 else grossProfit / wins.size
        val avgLoss = if (losses.isEmpty()) 0.0 else grossLoss / losses.size
        val best = trades.maxOf { it.pnlUsd }
        val worst = trades.minOf { it.pnlUsd }
        val maxDrawdown = maxDrawdownPct(equityCurve(trades, startingBalance))
        val avgHold = trades.sumOf { it.holdMinutes } / trades.size
        return PerformanceStats(
            trades = trades.size,
            winRatePct = winRate,
            wins = wins.size,
            losses = losses.size,
            grossProfit = grossProfit,
            grossLoss = grossLoss,
            netPnl = net,
            profitFactor = profitFactor,
            expectancyR = avgR,
            avgWinUsd = avgWin,
            avgLossUsd = avgLoss,
            bestTradeUsd = best,
            worstTradeUsd = worst,
            maxDrawdownPct = maxDrawdown,
            avgHoldMinutes = avgHold,
            totalPips = trades.sumOf { it.pips },
        )
    }

    /** Equity curve in USD: starting balance plus cumulative closed-trade P&L. */
    fun equityCurve(trades: List<ClosedTrade>, startingBalance: Double): List<Double> {
        var equity = startingBalance
        val curve = ArrayList<Double>(trades.size + 1)
        curve += equity
        trades.forEach { equity += it.pnlUsd; curve += equity }
        return curve
    }

    /** Largest peak-to-trough loss as a percentage of the peak. */
    fun maxDrawdownPct(curve: List<Double>): Double {
        if (curve.isEmpty()) return 0.0
        var peak = curve.first()
        var maxDd = 0.0
        curve.forEach { x ->
            if (x > peak) peak = x
            // Peaks at or below zero are skipped, which avoids dividing by zero or flipping the
            // sign. For example, the curve 1000, 1200, 900 has a peak of 1200 and a drawdown of
            // 300/1200 = 25%.
            if (peak > 0) {
                val dd = (peak - x) / peak * 100.0
                if (dd > maxDd) maxDd = dd
            }
        }
        return maxDd
    }

    /** Win rate grouped by confidence band. */
    fun winRateByConfidence(trades: List<ClosedTrade>): List<Pair<String, Double>> {
        if (trades.isEmpty()) return emptyList()
        // Confidence is compared on a 0 to 100 scale. The half-open ranges put each value in a
        // single band, so 70.0 lands in 70-80%.
        val bands = listOf("<60%" to { c: Double -> c < 60 },
            "60-70%" to { c: Double -> c in 60.0..<70.0 },
            "70-80%" to { c: Double -> c in 70.0..<80.0 },
            "80%+" to { c: Double -> c >= 80 })
        return bands.mapNotNull { (label, pred) ->
            val group = trades.filter { pred(it.confidence) }
            // Bands with no trades are dropped instead of being reported as 0%, so the list can
            // have fewer than four entries.
            if (group.isEmpty()) null else label to (group.count { it.isWin }.toDouble() / group.size * 100.0)
        }
    }
}
