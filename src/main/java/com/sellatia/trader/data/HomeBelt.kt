package com.sellatia.trader.data

/**
 * Home belt-chips — pure: the line the belt shows, and how a quote belt gets salted with the
 * account's own plan and live risk figure.
 *
 * An INFO chip is only ever built from figures passed in: the plan name and the risk thresholds.
 * No plan chosen yet is a legitimate state, said in plain words, never a faked number.
 */
object HomeBelt {
    const val AD_LABEL = "KAVIX AI"
    const val AD_TEXT = "Your AI trader · 24/7 · a stop loss on every trade"
    const val NO_PLAN = "Choose a plan ›"

    /**
     * The info chips of the belt, in fixed order: the brand line, the account's own plan, and its
     * own risk thresholds — the risk chip only when a positive per-trade figure exists.
     */
    fun info(planName: String?, riskPerTradePct: String?, maxDailyLossPct: String?): List<BeltInfo> {
        val chips = mutableListOf<BeltInfo>()
        chips += BeltInfo(BeltKind.AD, AD_LABEL, AD_TEXT)
        val plan = planName?.trim()?.takeIf { it.isNotEmpty() } ?: NO_PLAN
        chips += BeltInfo(BeltKind.PLAN, "PLAN", plan)
        val perTrade = riskPerTradePct?.toDoubleOrNull()
        if (perTrade != null && perTrade > 0.0) {
            val day = maxDailyLossPct?.toDoubleOrNull()
            val dayLoss = if (day != null && day > 0.0) " · day max ${RiskReward.pct(maxDailyLossPct)}" else ""
            chips += BeltInfo(BeltKind.RISK, "RISK", "${RiskReward.pct(riskPerTradePct)} per trade$dayLoss")
        }
        return chips
    }

    /**
     * Price chips salted with the info chips. The first info chip always leads the belt; after
     * that an info chip follows every [every]-th price chip. With fewer price chips than needed,
     * whatever info is left is appended at the end, so no info line is lost.
     */
    fun <Q> mix(quotes: List<Q>, info: List<BeltInfo>, every: Int = 2): List<BeltEntry<Q>> {
        val out = mutableListOf<BeltEntry<Q>>()
        val left = ArrayDeque(info)
        left.removeFirstOrNull()?.let { out += BeltEntry.Info(it) }
        quotes.forEachIndexed { i, chip ->
            out += BeltEntry.Price(chip)
            if ((i + 1) % every == 0) left.removeFirstOrNull()?.let { out += BeltEntry.Info(it) }
        }
        left.forEach { out += BeltEntry.Info(it) }
        return out
    }
}
