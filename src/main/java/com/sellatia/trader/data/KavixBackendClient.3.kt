package com.sellatia.trader.data

import org.json.JSONObject

class KavixBackendClient {

    suspend fun kavixAiPositionIds(tradingAccountId: String): Set<String> {
        val value = send("GET", "/execution/orders?tradingAccountId=$tradingAccountId") as JSONObject
        val orders = value.getJSONArray("orders")
        // Each order gives a (positionId, idempotencyKey) pair, and either may be null.
        // AiCloseWarning decides which positions count.
        return AiCloseWarning.kavixAiPositionIds(
            orders.objects().map { order ->
                order.nullableString("positionId") to order.nullableString("idempotencyKey")
            }
        )
    }

    /**
     * Quantities, prices and P&L stay strings as sent. A missing id, symbol, side, status,
     * quantity or entry price throws JSONException, so the whole position is rejected.
     */
    private fun parsePosition(value: JSONObject) = OpenPosition(
        value.getString("id"),
        value.getString("symbol"),
        value.getString("side"),
        value.getString("status"),
        value.getString("openQuantity"),
        value.getString("averageEntryPrice"),
        value.nullableString("stopLoss"),
        value.nullableString("takeProfit"),
        value.optString("marginReserved", "0"),
        value.nullableString("marketPrice"),
        value.nullableString("floatingPnl"),
        value.optString("floatingPnlStatus", "QUOTE_UNAVAILABLE"),
        // Defaults apply when the backend leaves these fields out.
        value.optString("contractSize", "100000"),
        value.optString("baseCurrency", ""),
        value.optString("quoteCurrency", "USD"),
    )

    // === Autopilot ==========================================================

    suspend fun autopilotStatus(tradingAccountId: String): AutopilotSnapshot {
        val reply = send("GET", "/autopilot?tradingAccountId=$tradingAccountId") as JSONObject
        val agent = reply.getJSONObject("agent")
        val account = reply.optJSONObject("account")
        val pkg = reply.optJSONObject("package")
        // Keep null distinct from 0 here: null means no run summary or no usable scan count.
        // optInt alone would turn an absent or JSON-null "scanned" into 0.
        val scanned = agent.optJSONObject("lastRunSummary")?.let {
            if (it.has("scanned") && !it.isNull("scanned")) it.optInt("scanned") else null
        }
        // Null when there is no run summary at all. 0 when a summary exists but has no "placed"
        // array.
        val placed = agent.optJSONObject("lastRunSummary")?.let { it.optJSONArray("placed")?.length() ?: 0 }
        // Without an "account" block, free slots and open positions read as 0. Package fields then
        // stay null.
        return AutopilotSnapshot(
            parseAgent(agent),
            account?.optInt("freeSlots", 0) ?: 0,
            account?.optInt("openPositions", 0) ?: 0,
            pkg?.optString("code"),
            pkg?.optString("minAiConfidence"),
            reply.optString("objectiveLabel", ""),
            watchlistSize = scanned,
            placedInLastRun = placed,
            targetPct = reply.optJSONObject("objective")?.optJSONObject("daily")?.nullableString("targetPct"),
            realisedPct = reply.optJSONObject("objective")?.optJSONObject("daily")?.nullableString("realisedPct"),
            realisedPnl = reply.optJSONObject("objective")?.optJSONObject("daily")?.nullableString("realisedPnl"),
            measurementSource = account?.nullableString("source"),
            measurementEquity = account?.nullableString("equity"),
        )
    }

    /**
     * Only "status" is required. The other fields fall back to a 15m timeframe, 3 concurrent
     * positions and protection after the objective is reached.
     */
    private fun parseAgent(agent: JSONObject) = AutopilotAgent(
        agent.getString("status"),
        agent.optString("timeframe", "15m"),
        agent.optJSONArray("watchlist").strings(),
        agent.optInt("maxConcurrentPositions", 3),
        agent.nullableString("objectiveDailyPct"),
        agent.optBoolean("protectAfterObjective", true),
        agent.nullableString("haltReason"),
        agent.nullableString("haltedBy"),
        agent.nullableString("lastRunAt"),
        agent.nullableString("objectiveWeeklyPct"),
    )

    /**
     * The agent comes from the reply, so callers see the state the backend applied, not the one
     * requested.
     */
    suspend fun setAutopilot(tradingAccountId: String, enabled: Boolean): AutopilotAgent {
        val body = JSONObject().put("tradingAccountId", tradingAccountId).put("enabled", enabled)
        val reply = send("POST", "/autopilot/enable", body.toString()) as JSONObject
        return parseAgent(reply.getJSONObject("agent"))
    }

    suspend fun haltAutopilot(tradingAccountId: String, reason: String): AutopilotAgent {
        val body = JSONObject().put("tradingAccountId", tradingAccountId).put("reason", reason)
        val reply = send("POST", "/autopilot/halt", body.toString()) as JSONObject
        return parseAgent(reply.getJSONObject("agent"))
    }

    suspend fun resumeAutopilot(tradingAccountId: String): AutopilotAgent {
        val body = JSONObject().put("tradingAccountId", tradingAccountId)
        val reply = send("POST", "/autopilot/resume", body.toString()) as JSONObject
        return parseAgent(reply.getJSONObject("agent"))
    }

    /**
     * The reply is ignored. Refresh with autopilotStatus to see the outcome.
     */
    suspend fun runAutopilotNow(tradingAccountId: String) {
        val body = JSONObject().put("tradingAccountId", tradingAccountId)
        send("POST", "/autopilot/run", body.toString())
    }

    suspend fun autopilotEvents(tradingAccountId: String, limit: Int = 40): List<AutopilotEvent> {
        val reply = send("GET", "/autopilot/events?tradingAccountId=$tradingAccountId&limit=$limit") as JSONObject
        return reply.getJSONArray("events").objects().map {
            AutopilotEvent(
                it.getString("type"),
                it.nullableString("symbol"),
                it.optString("detail", ""),
                it.optString("createdAt", ""),
            )
        }
    }

    // === Risk veto wall =====================================================

    suspend fun vetoWall(tradingAccountId: String, limit: Int = 50): VetoWall {
        val reply = send("GET", "/risk/wall?tradingAccountId=${tradingAccountId.query()}&limit=$limit") as JSONObject
        return parseVetoWall(reply)
    }
}
