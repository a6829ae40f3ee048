package com.sellatia.trader.data

import java.net.URLEncoder
import org.json.JSONObject

// Calls for risk packs, trading styles and risk evaluations, plus the parsers that turn their
// JSON replies into models.
class KavixBackendClient {

    /**
     * Only "packs" is required at the top level. Other top-level fields fall back to the request's
     * own symbol and stopPips, or to placeholders such as "—" for price and "0" for equity. The
     * objective is null when the reply has no "objective" object.
     */
    suspend fun riskPacks(
        tradingAccountId: String,
        symbol: String,
        stopPips: Int,
        objectivePct: Double? = null
    ): RiskPacks {
        // Optional objective query parameter; numeric, no locale formatting.
        val objq = if (objectivePct != null) "&objectivePct=$objectivePct" else ""
        // URLEncoder form-encodes, so an '&' or '=' in the account id or symbol cannot split the
        // query, and a space becomes '+'.
        val accountParam = URLEncoder.encode(tradingAccountId, "UTF-8")
        val symbolParam = URLEncoder.encode(symbol, "UTF-8")
        val path = "/risk/packs?tradingAccountId=$accountParam&symbol=$symbolParam&stopPips=$stopPips$objq"
        // The 'as' cast throws ClassCastException if send returns anything other than a
        // JSONObject.
        val response = send("GET", path) as JSONObject
        return RiskPacks(
            symbol = response.optString("symbol", symbol),
            price = response.optString("price", "—"),
            stopPips = response.optInt("stopPips", stopPips),
            equity = response.optString("equity", "0"),
            currency = response.optString("currency", "USD"),
            selected = response.nullableString("selected"),
            disclosure = response.optString("disclosure", ""),
            objective = response.optJSONObject("objective")?.let { obj ->
                ObjectiveMath(
                    objectivePct = obj.optString("objectivePct", "0"),
                    objectiveAmount = obj.optString("objectiveAmount", "0"),
                    riskPerTrade = obj.optString("riskPerTrade", "0"),
                    rewardPerWin = obj.optString("rewardPerWin", "0"),
                    netRRequired = obj.optString("netRRequired", "0"),
                    winsRequiredAtBreakEvenLosses = obj.optInt("winsRequiredAtBreakEvenLosses", 0),
                    worstCaseAtDailyLimit = obj.optString("worstCaseAtDailyLimit", "0"),
                    label = obj.optString("label", "Trader-selected objective — not guaranteed.")
                )
            },
            packs = response.getJSONArray("packs").objects().map { pack ->
                val outlook = pack.getJSONObject("outlook")
                // Each scenario needs winRatePct, net and netPct. A missing one throws
                // JSONException and fails the whole riskPacks call, not just this pack. A missing
                // outcome reads as "FLAT".
                val scenarios = outlook.getJSONArray("scenarios").objects().map { scenario ->
                    PackScenario(
                        winRatePct = scenario.getInt("winRatePct"),
                        netPerMonth = scenario.getString("net"),
                        netPct = scenario.getString("netPct"),
                        outcome = scenario.optString("outcome", "FLAT"),
                        cappedByDrawdown = scenario.optBoolean("cappedByDrawdown", false)
                    )
                }
                // The getX fields are required: one absent key in any pack aborts the whole list.
                // The optX fields default to empty or false instead.
                RiskPack(
                    code = pack.getString("code"),
                    name = pack.getString("name"),
                    tagline = pack.optString("tagline", ""),
                    horizon = pack.optString("horizon", ""),
                    frequency = pack.optString("frequency", ""),
                    holding = pack.optString("holding", ""),
                    riskPerTradePct = pack.getString("riskPerTradePct"),
                    maxDailyLossPct = pack.getString("maxDailyLossPct"),
                    maxTradesPerDay = pack.getInt("maxTradesPerDay"),
                    maxOpenPositions = pack.getInt("maxOpenPositions"),
                    minAiConfidence = pack.getString("minAiConfidence"),
                    minRiskReward = pack.getString("minRiskReward"),
                    riskPerTrade = pack.getString("riskPerTrade"),
                    maxDailyLoss = pack.getString("maxDailyLoss"),
                    maxWeeklyLoss = pack.getString("maxWeeklyLoss"),
                    lots = pack.getString("lots"),
                    marginRequired = pack.getString("marginRequired"),
                    lossIfStopHit = pack.getString("lossIfStopHit"),
                    gainIfTargetHit = pack.getString("gainIfTargetHit"),
                    belowMinimumLot = pack.optBoolean("belowMinimumLot", false),
                    notes = pack.optJSONArray("notes").strings(),
                    // Falls back to the older objective* keys when the goal* keys are absent.
                    goalDailyPct = pack.nullableString("goalDailyPct")
                        ?: pack.nullableString("objectiveDailyPct"),
                    goalWeeklyPct = pack.nullableString("goalWeeklyPct")
                        ?: pack.nullableString("objectiveWeeklyPct"),
                    outlook = PackOutlook(
                        tradesPerMonth = outlook.getInt("tradesPerMonth"),
                        tradesAssumption = outlook.optString("tradesAssumption", ""),
                        breakEvenWinRatePct = outlook.getString("breakEvenWinRatePct"),
                        scenarios = scenarios,
                        disclaimer = outlook.optString("disclaimer", "")
                    )
                )
            }
        )
    }

    /**
     * Reads the "packages" array from /risk/packages.
     */
    suspend fun tradingStyles(): List<TradingStyle> {
        val response = send("GET", "/risk/packages") as JSONObject
        return response.getJSONArray("packages").objects().map { item ->
            val defaults = item.getJSONObject("defaults")
            // The percentage defaults are read with get().toString(), so JSON 1.5 and "1.5" both
            // give "1.5". A missing key throws. The two opt() fields fall back to "—" when absent.
            TradingStyle(
                code = item.getString("code"),
                name = item.getString("name"),
                tagline = item.optString("tagline", ""),
                horizon = item.optString("horizon", ""),
                frequency = item.optString("frequency", ""),
                holding = item.optString("holding", ""),
                riskPerTradePct = defaults.get("riskPerTradePct").toString(),
                maxDailyLossPct = defaults.get("maxDailyLossPct").toString(),
                maxWeeklyLossPct = defaults.get("maxWeeklyLossPct").toString(),
                maxDrawdownPct = defaults.get("maxDrawdownPct").toString(),
                maxOpenPositions = defaults.getInt("maxOpenPositions"),
                maxTradesPerDay = defaults.getInt("maxTradesPerDay"),
                minRiskReward = defaults.opt("minRiskReward")?.toString() ?: "—",
                minAiConfidence = defaults.opt("minAiConfidence")?.toString() ?: "—"
            )
        }
    }

    /**
     * The reply is not read; only a failure from send surfaces. The reason text carries the style
     * code, e.g. "Trader selected the X trading style on Android".
     */
    suspend fun selectTradingStyle(tradingAccountId: String, styleCode: String) {
        send(
            method = "PUT",
            path = "/risk/profile",
            idempotencyKey = true,
            body = JSONObject()
                .put("tradingAccountId", tradingAccountId)
                .put("package", styleCode)
                .put("reason", "Trader selected the $styleCode trading style on Android")
                .toString()
        )
    }

    /**
     * Prices and quantity pass through as the caller's strings, unparsed. purpose is always
     * "ENTRY", and source defaults to "AI_PLAN".
     */
    suspend fun evaluate(
        tradingAccountId: String,
        symbol: String,
        side: String,
        entry: String,
        stop: String,
        target: String,
        target2: String? = null,
        timeframe: String? = null,
        source: String = "AI_PLAN",
        requestedQuantity: String? = null
    ): RiskDecision {
        val body = JSONObject()
            .put("tradingAccountId", tradingAccountId)
            .put("symbol", symbol)
            .put("side", side)
            .put("purpose", "ENTRY")
            .put("source", source)
            .put("entry", entry)
            .put("stop", stop)
            .put("target", target)
        // Optional fields are left out of the body when null rather than written as JSON null.
        if (target2 != null) body.put("target2", target2)
        if (timeframe != null) body.put("timeframe", timeframe)
        if (requestedQuantity != null) body.put("requestedQuantity", requestedQuantity)
        val response = send(
            method = "POST",
            path = "/risk/evaluations",
            idempotencyKey = true,
            body = body.toString()
        ) as JSONObject
        // The decision is nested under "decision". If it is absent, getJSONObject throws.
        val decision = response.getJSONObject("decision")
        return parseDecision(decision)
    }

    /**
     * id, status, symbol and side are required. The four figures may be absent and then read as
     * null. Reason fields default to empty strings.
     */
    private fun parseDecision(decision: JSONObject): RiskDecision {
        return RiskDecision(
            id = decision.getString("id"),
            status = decision.getString("status"),
            symbol = decision.getString("symbol"),
            side = decision.getString("side"),
            approvedQuantity = decision.nullableString("approvedQuantity"),
            riskAmount = decision.nullableString("riskAmount"),
            riskPct = decision.nullableString("riskPct"),
            riskReward = decision.nullableString("riskReward"),
            // The calculated trade projection — what you'd make or lose at stop / target /
            // target2. Null when the reply carries none.
            projection = decision.optJSONObject("projection")?.let { p -> parseProjection(p) },
            reasons = decision.optJSONArray("reasons").objects().map { reason ->
                RiskReason(
                    code = reason.optString("code", ""),
                    detail = reason.optString("detail", ""),
                    outcome = reason.optString("outcome", "")
                )
            }
        )
    }

    /**
     * Only target2 and netProfitAtTarget2 may be absent. Any other missing key throws and fails
     * the whole evaluate call, even though the projection itself is optional.
     */
    private fun parseProjection(p: JSONObject): TradeProjection {
        return TradeProjection(
            riskAmount = p.getString("riskAmount"),
            approvedQuantity = p.getString("approvedQuantity"),
            entry = p.getString("entry"),
            stop = p.getString("stop"),
            target = p.getString("target"),
            target2 = p.nullableString("target2"),
            netLossAtStop = p.getString("netLossAtStop"),
            lossAccountImpactPct = p.getString("lossAccountImpactPct"),
            netProfitAtTarget = p.getString("netProfitAtTarget"),
            targetAccountImpactPct = p.getString("targetAccountImpactPct"),
            netProfitAtTarget2 = p.nullableString("netProfitAtTarget2"),
            riskReward = p.getString("riskReward"),
            estimatedCommission = p.getString("estimatedCommission"),
            estimatedSpreadCost = p.getString("estimatedSpreadCost"),
            disclosure = p.optString("disclosure", "")
        )
    }

}
