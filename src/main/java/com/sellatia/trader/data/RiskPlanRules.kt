/*
 * Holds fixed risk limits and pure functions that turn plan and profile data into usable settings.
 * cap clamps a plan's cap to HARD_CAP, presets builds the Safe, Balanced and Aggressive choices
 * from that cap, overrides merges numeric profile fields with the chosen per-trade risk and fills
 * missing defaults, and atRisk turns a balance and percentage into money. Nothing is kept between
 * calls; each result depends only on its arguments.
 */
package com.sellatia.trader.data

import org.json.JSONObject
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure risk rules: caps, presets and profile overrides.
 */
object RiskPlanRules {
  const val HARD_CAP = 3.0
  const val DEFAULT_RISK_PER_TRADE = 1.0
  const val DEFAULT_DAILY_LOSS = 3.0
  const val DEFAULT_REWARD_RISK = 2.0

  const val RISK_ONE_LINE =
    "Trading involves risk. ZENTRO Assist does not promise results \u2014 trade only money you can afford to put at risk."

  /** Profile fields copied into the overrides. */
  val PROFILE_FIELDS: List<String> = listOf(
    "riskPerTradePct",
    "maxDailyLossPct", "maxWeeklyLossPct", "maxDrawdownPct", "maxOpenPositions", "maxPendingOrders",
    "maxTradesPerDay", "maxSymbolExposurePct", "maxCurrencyExposurePct", "maxAssetClassExposurePct",
    "maxMarginUtilisationPct", "maxLeverage", "maxSpreadPips", "minAiConfidence", "minRiskReward",
    "maxConsecutiveLosses", "cooldownMinutes",
  )

  /** Profile package, else the plan's package unless it is AI_CUSTOM, else AI_GUARD. */
  fun packageCode(profilePackage: String?, planPackage: String?): String =
    profilePackage ?: planPackage?.takeIf { it != "AI_CUSTOM" } ?: "AI_GUARD"

  /** The plan's cap, never above HARD_CAP. */
  fun cap(planCap: Double?): Double = min(HARD_CAP, planCap ?: HARD_CAP)

  fun presets(cap: Double): List<RiskPreset> {
    // Rounds the cap to one decimal: 2.75 becomes 27.5, rounds to 28 and gives 2.8; at a cap of
    // 1.0 or less, Aggressive is marked unavailable.
    val aggressive = ((cap * 10).roundToInt() / 10.0)
    return listOf(
      RiskPreset("SAFE", "Safe", 0.5, cap >= 0.5, "Smallest losses, slowest growth"),
      RiskPreset("BALANCED", "Balanced", 1.0, cap >= 1.0, "ZENTRO default"),
      RiskPreset(
        "AGGRESSIVE", "Aggressive", aggressive, aggressive > 1.0,
        if (aggressive > 1.0) "Your plan's maximum \u2014 bigger swings" else "Your plan allows no more than Balanced",
      ),
    )
  }

  fun overrides(profile: JSONObject?, riskPerTradePct: Double): Map<String, Double> {
    val out = linkedMapOf<String, Double>()
    profile?.let {
      PROFILE_FIELDS.forEach { key ->
        if (it.has(key) && !it.isNull(key)) {
          it.opt(key)?.toString()?.toDoubleOrNull()?.let { value -> out[key] = value }
        }
      }
    }
    // The chosen risk always replaces any profile value and is rounded to one decimal, so 1.25
    // becomes 1.3.
    out["riskPerTradePct"] = ((riskPerTradePct * 10).roundToInt()) / 10.0
    if (!out.containsKey("maxDailyLossPct")) out["maxDailyLossPct"] = DEFAULT_DAILY_LOSS
    if (!out.containsKey("minRiskReward")) out["minRiskReward"] = DEFAULT_REWARD_RISK
    return out
  }

  /**
   * Null for a missing, unparseable, non-finite or non-positive balance; "10000" at 1.5 gives
   * 150.0.
   */
  fun atRisk(balance: String?, pct: Double): Double? =
    balance?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }?.let { it * pct / 100.0 }
}
