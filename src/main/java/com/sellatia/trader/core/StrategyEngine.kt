/*
 * Scores one instrument from its candles in three stages: snapshot reduces the series to the
 * latest indicator values, regimeOf classifies the market from ADX and ATR expansion, and analyse
 * feeds both into six strategy votes whose regime-dependent weights give a net score, an action, a
 * confidence and ATR-based levels. A series that is too short, or any missing indicator, makes
 * snapshot return null, and analyse then returns null too. The object keeps no state; each call
 * uses only its arguments.
 */
package com.sellatia.trader.core

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.tanh

/**
 * Turns a candle series into indicators, a market regime, and a [TradeSignal] by
 * combining several strategy votes. The final score is the weight-averaged score
 * of those votes.
 */
object StrategyEngine {

    /**
     * A series shorter than 90 candles gives no snapshot; the longest lookbacks used below are 50
     * bars.
     */
    private const val MIN_BARS = 90
    /**
     * analyse needs a net score above 0.10 for BUY or below -0.10 for SELL; anything in between is
     * HOLD.
     */
    private const val ACTION_THRESHOLD = 0.10

    fun snapshot(candles: List<Candle>): IndicatorSnapshot? {
        if (candles.size < MIN_BARS) return null
        val closes = candles.map { it.close }
        val price = closes.last()

        val ema8 = Indicators.ema(closes, 8).lastOrNull() ?: return null
        val ema21 = Indicators.ema(closes, 21).lastOrNull() ?: return null
        val ema50 = Indicators.ema(closes, 50).lastOrNull() ?: return null
        val rsi = Indicators.rsi(closes, 14).lastOrNull() ?: return null

        val macd = Indicators.macd(closes)
        if (macd.isEmpty()) return null
        val atrSeries = Indicators.atr(candles, 14)
        val atrVal = atrSeries.lastOrNull() ?: return null
        // A zero or negative ATR ends here, because every strategy below divides by atr.
        if (atrVal <= 0) return null

        val bands = Indicators.bollinger(closes, 20, 2.0) ?: return null
        val stoch = Indicators.stochastic(candles) ?: return null
        // A missing ADX counts as 0, which sends regimeOf past both trend branches to the
        // ATR-expansion checks.
        val adxVal = Indicators.adx(candles, 14) ?: 0.0
        val donchian = Indicators.donchian(candles, 20) ?: return null

        // atrSeries is non-empty here, so the mean is defined; a latest ATR of 0.0015 against a
        // mean of 0.0010 gives an expansion of 1.5.
        val atrAverage = atrSeries.takeLast(50).average()

        // macdHistogramPrev falls back to 0.0 when the histogram holds one value, because index
        // size-2 is then -1; an atr of 0.0015 at price 1.2 gives atrPct 0.125.
        return IndicatorSnapshot(
            price = price,
            ema8 = ema8,
            ema21 = ema21,
            ema50 = ema50,
            rsi = rsi,
            macdLine = macd.macd.last(),
            macdSignal = macd.signal.last(),
            macdHistogram = macd.histogram.last(),
            macdHistogramPrev = macd.histogram.getOrElse(macd.histogram.size - 2) { 0.0 },
            atr = atrVal,
            atrPct = atrVal / price * 100.0,
            atrExpansion = if (atrAverage > 0) atrVal / atrAverage else 1.0,
            bands = bands,
            percentB = bands.percentB(price),
            stochK = stoch.k,
            stochD = stoch.d,
            adx = adxVal,
            donchianUpper = donchian.upper,
            donchianLower = donchian.lower,
            slope = Indicators.normalisedSlope(closes, 50),
        )
    }

    /**
     * Branches are checked in order, so ADX 35 with expansion 2.0 is STRONG_TREND, ADX 25 with
     * expansion 1.6 is VOLATILE rather than TREND, and only ADX below 22 can reach QUIET or RANGE.
     */
    fun regimeOf(snapshot: IndicatorSnapshot): MarketRegime = when {
        snapshot.adx >= 32 -> MarketRegime.STRONG_TREND
        snapshot.atrExpansion >= 1.55 -> MarketRegime.VOLATILE
        snapshot.adx >= 22 -> MarketRegime.TREND
        snapshot.atrExpansion <= 0.72 -> MarketRegime.QUIET
        else -> MarketRegime.RANGE
    }

    fun analyse(
        instrument: Instrument,
        candles: List<Candle>,
        config: AgentConfig,
        timestamp: Long,
    ): TradeSignal? {
        val s = snapshot(candles) ?: return null
        val regime = regimeOf(s)
        val votes = buildVotes(instrument, s, regime)

        val totalWeight = votes.sumOf { it.weight }
        if (totalWeight <= 0) return null
        // Weighted mean: scores 0.5 and -0.2 at weight 1 each give 0.15, which clears the
        // threshold as a BUY.
        val netScore = votes.sumOf { it.score * it.weight } / totalWeight

        // Agreement: how strongly the strategies' directions line up, weighted.
        val directionVotes = votes.sumOf { it.weight * kotlin.math.sign(it.score) }
        // Only signs count here, so the same two votes give |1 - 1| / 2 = 0; a vote scoring
        // exactly 0 adds weight but no direction, which lowers agreement.
        val agreement = abs(directionVotes) / totalWeight

        val action = when {
            netScore > ACTION_THRESHOLD -> SignalAction.BUY
            netScore < -ACTION_THRESHOLD -> SignalAction.SELL
            else -> SignalAction.HOLD
        }

        // Confidence blends conviction strength with how many strategies agree.
        val strength = abs(netScore).coerceIn(0.0, 1.0).pow(0.72)
        val regimePenalty = if (regime == MarketRegime.QUIET) 0.88 else 1.0
        // Continuing the example, 0.15^0.72 is about 0.255, so confidence is 0.62 * 0.255 * 100 ≈
        // 15.8, times 0.88 in a QUIET regime, and the result is clamped to 0..99 below.
        val confidence = (0.62 * strength + 0.38 * agreement) * 100.0 * regimePenalty

        // Levels.
        val stop = s.atr * config.atrStopMultiple
        // HOLD gets the same level layout as BUY; only SELL puts the stop above entry and the
        // targets below it.
        val dir = if (action == SignalAction.SELL) -1.0 else 1.0
        val entry = s.price
        // With atr 0.0010, atrStopMultiple 1.5, rewardMultiple 2 and price 1.1000, a BUY gets stop
        // 1.0985 and targets 1.1015, 1.1030 and 1.10525.
        val sl = entry - dir * stop
        val tp1 = entry + dir * stop * 1.0
        val tp2 = entry + dir * stop * config.rewardMultiple
        val tp3 = entry + dir * stop * config.rewardMultiple * 1.75
        // This is the distance to the second target; with pipSize 0.0001 the example gives 15 stop
        // pips and 30 target pips.
        val tpDist = stop * config.rewardMultiple

        return TradeSignal(
            symbol = instrument.symbol,
            display = instrument.display,
            action = action,
            confidence = confidence.coerceIn(0.0, 99.0),
            netScore = netScore,
            agreement = agreement,
            price = s.price,
            entry = entry,
            stopLoss = sl,
            takeProfits = listOf(tp1, tp2, tp3),
            atr = s.atr,
            atrPips = s.atr / instrument.pipSize,
            stopPips = stop / instrument.pipSize,
            targetPips = tpDist / instrument.pipSize,
            riskReward = config.rewardMultiple,
            regime = regime,
            votes = votes,
            rationale = Rationale.build(instrument, s, regime, action, votes),
            timestamp = timestamp,
        )
    }

    /**
     * Trend, mean-reversion and breakout weights scale with the regime through the three lambdas,
     * while momentum, stochastic and structure keep fixed weights of 1.15, 0.8 and 1.0; in RANGE
     * the scaled weights are 0.6, 1.5 and 0.7.
     */
    private fun buildVotes(
        instrument: Instrument,
        s: IndicatorSnapshot,
        regime: MarketRegime,
    ): List<StrategyVote> {
        // Regime-aware weighting — trend strategies shine in trends, fades in ranges.
        val w = { base: Double ->
            when (regime) {
                MarketRegime.STRONG_TREND -> base * 1.6
                MarketRegime.TREND -> base * 1.3
                MarketRegime.VOLATILE -> base * 1.0
                MarketRegime.RANGE -> base * 0.6
                MarketRegime.QUIET -> base * 0.5
            }
        }
        val wFade = { base: Double ->
            when (regime) {
                MarketRegime.STRONG_TREND -> base * 0.25
                MarketRegime.TREND -> base * 0.5
                MarketRegime.VOLATILE -> base * 0.9
                MarketRegime.RANGE -> base * 1.5
                MarketRegime.QUIET -> base * 1.2
            }
        }
        val wBreak = { base: Double ->
            when (regime) {
                MarketRegime.STRONG_TREND -> base * 1.3
                MarketRegime.TREND -> base * 1.0
                MarketRegime.VOLATILE -> base * 1.4
                MarketRegime.RANGE -> base * 0.7
                MarketRegime.QUIET -> base * 0.9
            }
        }

        return listOf(
            trendStack(s, w(1.0)),
            momentumBurst(s, 1.15),
            meanReversion(s, wFade(1.0)),
            breakoutHunter(instrument, s, wBreak(1.0)),
            stochasticTiming(s, 0.8),
            structureBias(s, 1.0),
        )
    }

    /**
     * Gaps are measured in ATRs: a fast gap of 0.5 and a slow gap of 1.0 in a bullish stack give
     * 0.4*tanh(0.8) + 0.25*tanh(1.1) + 0.35 ≈ 0.27 + 0.20 + 0.35 = 0.82.
     */
    private fun trendStack(s: IndicatorSnapshot, weight: Double): StrategyVote {
        val fastGap = (s.ema8 - s.ema21) / s.atr
        val slowGap = (s.ema21 - s.ema50) / s.atr
        val stack = when {
            s.ema8 > s.ema21 && s.ema21 > s.ema50 -> 0.35
            s.ema8 < s.ema21 && s.ema21 < s.ema50 -> -0.35
            else -> 0.0
        }
        val score = (tanh(1.6 * fastGap) * 0.4 + tanh(1.1 * slowGap) * 0.25 + stack)
            .coerceIn(-1.0, 1.0)
        val note = when {
            stack > 0 -> "EMA 8/21/50 stacked bullish, ADX ${Fmt.decimals(s.adx, 0)}"
            stack < 0 -> "EMA 8/21/50 stacked bearish, ADX ${Fmt.decimals(s.adx, 0)}"
            else -> "EMA ribbon tangled — no clean trend"
        }
        return StrategyVote("Trend Stack", score, weight, note)
    }

    /**
     * The histogram and its one-bar change are scaled by 0.45 and 0.22 ATR before tanh, and RSI
     * adds up to ±0.45 around 50; the parts can sum to 1.4, so the clamp can apply.
     */
    private fun momentumBurst(s: IndicatorSnapshot, weight: Double): StrategyVote {
        val histNorm = tanh(s.macdHistogram / (s.atr * 0.45))
        val accel = s.macdHistogram - s.macdHistogramPrev
        val accelNorm = tanh(accel / (s.atr * 0.22)) * 0.35
        val rsiBias = ((s.rsi - 50.0) / 50.0) * 0.45
        val score = (0.6 * histNorm + accelNorm + rsiBias).coerceIn(-1.0, 1.0)
        val word = if (accel >= 0) "expanding" else "fading"
        return StrategyVote("Momentum Burst", score, weight,
            "MACD histogram $word, RSI ${Fmt.decimals(s.rsi, 1)}")
    }

    private fun meanReversion(s: IndicatorSnapshot, weight: Double): StrategyVote {
        // Positive when price is stretched below the mean (expect bounce up).
        val stretch = (s.percentB - 0.5) * 2.0
        val rsiExt = when {
            s.rsi >= 70 -> -(s.rsi - 70) / 30.0
            s.rsi <= 30 -> (30 - s.rsi) / 30.0
            else -> 0.0
        }
        // At RSI 80 and %B 1.0, stretch is 1, giving -0.65*tanh(1.5) ≈ -0.59, and rsiExt of -1/3
        // adds -0.17, for a score of about -0.76.
        val score = (-tanh(1.5 * stretch) * 0.65 + 0.5 * rsiExt).coerceIn(-1.0, 1.0)
        val note = when {
            s.percentB > 0.95 -> "Price pinned to upper band — stretched"
            s.percentB < 0.05 -> "Price pinned to lower band — stretched"
            else -> "Inside the band, %B ${Fmt.decimals(s.percentB * 100, 0)}"
        }
        return StrategyVote("Mean Reversion", score, weight, note)
    }

    private fun breakoutHunter(
        instrument: Instrument,
        s: IndicatorSnapshot,
        weight: Double,
    ): StrategyVote {
        val aboveRange = (s.price - s.donchianUpper) / s.atr
        val belowRange = (s.donchianLower - s.price) / s.atr
        val expansion = (s.atrExpansion - 1.0).coerceIn(-0.5, 1.0)
        // This scores only when price is beyond a Donchian bound; expansion clamped to -0.5..1
        // makes a multiplier of 0.4..1.0, so 0.5 ATR above the high with expansion 1.55 gives
        // tanh(1.1) * 0.82 ≈ 0.66.
        val raw = when {
            aboveRange > 0 -> tanh(2.2 * aboveRange) * (0.4 * expansion + 0.6)
            belowRange > 0 -> -tanh(2.2 * belowRange) * (0.4 * expansion + 0.6)
            else -> 0.0
        }
        val note = when {
            aboveRange > 0 -> "Broke 20-bar high by ${Fmt.decimals(s.atr * aboveRange / instrument.pipSize, 1)} pips"
            belowRange > 0 -> "Broke 20-bar low by ${Fmt.decimals(s.atr * belowRange / instrument.pipSize, 1)} pips"
            else -> "Contained inside the 20-bar range"
        }
        return StrategyVote("Breakout Hunter", raw.coerceIn(-1.0, 1.0), weight, note)
    }

    private fun stochasticTiming(s: IndicatorSnapshot, weight: Double): StrategyVote {
        // A %K of 15 over a %D of 10 gives 0.55*tanh(5/12) ≈ 0.22, plus 0.4 for the oversold zone,
        // about 0.62.
        val cross = tanh((s.stochK - s.stochD) / 12.0)
        val zone = when {
            s.stochK < 20 -> 0.4
            s.stochK > 80 -> -0.4
            else -> 0.0
        }
        val score = (0.55 * cross + zone).coerceIn(-1.0, 1.0)
        return StrategyVote("Stoch Timing", score, weight,
            "%K ${Fmt.decimals(s.stochK, 0)} / %D ${Fmt.decimals(s.stochD, 0)}")
    }

    private fun structureBias(s: IndicatorSnapshot, weight: Double): StrategyVote {
        // The slope is multiplied by 260 before tanh, so the ±0.15 labels below match a raw slope
        // of about ±0.00058.
        val slopeScore = tanh(s.slope * 260.0)
        val distFromMean = tanh((s.price - s.ema50) / s.atr * 0.45)
        val score = (0.6 * slopeScore + 0.4 * distFromMean).coerceIn(-1.0, 1.0)
        val word = when {
            slopeScore > 0.15 -> "rising"
            slopeScore < -0.15 -> "falling"
            else -> "flat"
        }
        return StrategyVote("Structure Bias", score, weight, "50-bar regression $word")
    }
}
