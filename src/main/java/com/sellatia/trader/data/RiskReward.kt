package com.sellatia.trader.data

import com.sellatia.trader.core.Cash
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.roundToLong

/**
 * Money-value risk/reward for a position. Money per price-unit is derived
 * from the live position (profit / move-from-entry), with the contract-value
 * formula as a fallback.
 */
object RiskReward {
  /** Smallest |profit| from which the live rate is trusted. */
  private const val MIN_PROFIT_FOR_RATE = 1.0

  const val GOAL_NOTE = "goal, not guaranteed"

  /** English separators regardless of device locale. */
  private val SYMBOLS = DecimalFormatSymbols(Locale.ENGLISH)

  /**
   * Case and surrounding spaces are ignored. An unknown side makes both callers return null.
   */
  private fun direction(side: String): Int? = when (side.trim().uppercase()) {
    "BUY", "LONG" -> 1
    "SELL", "SHORT" -> -1
    else -> null
  }

  /** Money per one price-unit: derived from live P&L when reliable, else the
   * contract formula — and for the formula fallback ONLY when the quote
   * currency is the account currency. */
  fun valuePerPriceUnit(
    side: String,
    entry: Double,
    current: Double?,
    profit: Double?,
    volume: Double?,
    contractSize: Double? = null,
    quoteCurrency: String? = null,
    accountCurrency: String? = null,
  ): Double? {
    val sign = direction(side) ?: return null
    // A profit under 1 in magnitude gives too unreliable a rate, so the contract formula is used
    // instead.
    if (current != null && profit != null && abs(profit) >= MIN_PROFIT_FOR_RATE) {
      val move = (current - entry) * sign
      if (move.absoluteValue > 0.0) {
        // For example, a BUY from 1.1000 to 1.1050 with profit 50 gives 50 / 0.005, which is 10000
        // per unit. A negative rate means the profit sign disagrees with the move, so it is
        // rejected.
        val rate = profit / move
        if (rate > 0 && rate.isFinite()) return rate
      }
    }
    // No currency conversion is applied, so the fallback needs matching currencies. For example,
    // 0.1 volume × 100000 contract size gives 10000.
    if (volume != null && volume > 0 && contractSize != null && contractSize > 0 &&
      quoteCurrency != null && accountCurrency != null &&
      quoteCurrency.equals(accountCurrency, ignoreCase = true)
    ) return volume * contractSize
    return null
  }

  /** Null when the side or a positive entry is unknown. */
  fun of(
    side: String,
    entry: String?,
    stopLoss: String?,
    takeProfit: String?,
    volume: String? = null,
    current: String? = null,
    profit: String? = null,
    contractSize: String? = null,
    quoteCurrency: String? = null,
    accountCurrency: String? = null,
  ): TradeRiskReward? {
    val sign = direction(side) ?: return null
    val openPrice = entry.number()?.takeIf { it > 0 } ?: return null
    val sl = stopLoss.number()?.takeIf { it > 0 }
    val tp = takeProfit.number()?.takeIf { it > 0 }
    val rate = valuePerPriceUnit(
      side = side,
      entry = openPrice,
      current = current.number(),
      profit = profit.number(),
      volume = volume.number(),
      contractSize = contractSize.number(),
      quoteCurrency = quoteCurrency,
      accountCurrency = accountCurrency,
    )
    // Only a stop on the LOSING side of entry counts as risk; the same side
    // of entry is profit-locking (risk ≤ 0), not "losing up to X".
    val riskPerUnit = sl?.let { (openPrice - it) * sign }
    // An on-the-wrong-side target would be a negative "reward": its reward stays unknown.
    val rewardPerUnit = tp?.let { (it - openPrice) * sign }?.takeIf { it > 0 }
    return TradeRiskReward(
      stopSet = sl != null,
      targetSet = tp != null,
      riskMoney = riskPerUnit?.let { rate?.let { r -> cents(riskPerUnit * r) } },
      rewardMoney = rewardPerUnit?.let { rate?.let { r -> cents(rewardPerUnit * r) } },
      ratio = if (riskPerUnit != null && riskPerUnit > 0 && rewardPerUnit != null) {
        rewardPerUnit / riskPerUnit
      } else null,
      stopLevel = if (stopLoss != null && sl != null) stopLoss else null,
      targetLevel = if (takeProfit != null && tp != null) takeProfit else null,
    )
  }

  /** One honest line: absence is stated as fact, never imputed. */
  fun line(rr: TradeRiskReward, currency: String?): String {
    val riskPart = when {
      !rr.stopSet -> "No stop loss set"
      rr.riskMoney == null -> "Stop ${rr.stopLevel}"
      // A riskMoney of zero or below means the stop sits at or past entry on the profitable side.
      // Negating it shows the amount locked in.
      rr.riskMoney <= 0 -> "Stop locks in ${money(-rr.riskMoney, currency, signed = true)}"
      else -> "Risk ${money(rr.riskMoney, currency)} to stop"
    }
    val rewardPart = when {
      !rr.targetSet -> "No take-profit set"
      rr.rewardMoney == null -> "Target ${rr.targetLevel}"
      else -> "Target ${money(rr.rewardMoney, currency)} to take-profit"
    }
    return "$riskPart · $rewardPart"
  }

  /** Ratio text ("1 : 2.4"), or null when it is unknown. */
  fun ratioText(ratio: Double?): String? =
    if (ratio == null || !ratio.isFinite() || ratio <= 0) null
    else "1 : ${DecimalFormat("0.0", SYMBOLS).format(ratio)}"

  /** "Max loss per trade 1% (£104.54)". */
  fun maxLossLine(riskPct: String, riskMoney: String?, currency: String?): String {
    // Uses the absolute value, so a negative input still shows as a loss amount.
    val money = riskMoney.number()?.let { " (${money(it.absoluteValue, currency)})" }.orEmpty()
    return "Max loss per trade ${pct(riskPct)}$money"
  }

  /** "Goal: daily 1% / weekly 5% (goal, not guaranteed)" — null when no positive targets. */
  fun goalLine(dailyPct: String?, weeklyPct: String?): String? {
    val parts = buildList {
      // The raw string is passed to pct for display. It is added only if its number is positive.
      dailyPct?.let { d -> d.number()?.takeIf { it > 0 }?.let { add("daily ${pct(d)}") } }
      weeklyPct?.let { w -> w.number()?.takeIf { it > 0 }?.let { add("weekly ${pct(w)}") } }
    }
    if (parts.isEmpty()) return null
    return "Goal: ${parts.joinToString(" / ")} ($GOAL_NOTE)"
  }

  fun pct(value: String): String {
    val trimmed = value.trim()
    // "1.50" becomes "1.5%" and "100" stays "100%". Non-numeric text is kept trimmed as it is.
    val tidy = trimmed.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: trimmed
    return "$tidy%"
  }

  fun money(value: Double, currency: String?, signed: Boolean = false): String =
    Cash.format(value, currency, signed)

  /**
   * Blank, non-numeric, NaN and infinite text all become null.
   */
  private fun String?.number(): Double? = this?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }
  /**
   * Rounds to two decimals, half up: 104.537 becomes 104.54.
   */
  private fun cents(value: Double): Double = (value * 100).roundToLong() / 100.0
}
