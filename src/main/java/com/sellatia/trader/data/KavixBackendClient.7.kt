package com.sellatia.trader.data

import java.time.LocalDate
import org.json.JSONObject

class KavixBackendClient {
    companion object {
        // Remembers which access/refresh pair replaced a spent token, keeping at most eight entries.
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // Once eight entries are held, one existing key is dropped before the insert. Which
            // one goes depends on the map's iteration order.
            if (rotations.size >= 8) {
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            // Recording the same spent token again replaces its stored access/refresh pair.
            rotations[spent] = access to refresh
        }
    }

    // ── Support & feedback ─────────────────────────────

    private fun parseTicket(o: JSONObject) = SupportTicket(
        id = o.getString("id"),
        reference = o.optString("reference", ""),
        subject = o.optString("subject", ""),
        category = o.optString("category", "OTHER"),
        priority = o.optString("priority", "NORMAL"),
        status = o.optString("status", "OPEN"),
        lastMessageAt = nullableString(o, "lastMessageAt"),
        createdAt = o.optString("createdAt", ""),
        messageCount = o.optJSONObject("_count")?.optInt("messages")
            ?: o.optJSONArray("messages")?.length() ?: 0,
        messages = objects(o.optJSONArray("messages")).map { m ->
            SupportMessage(
                id = m.optString("id", ""),
                fromAgent = m.optBoolean("fromAgent", false),
                body = m.optString("body", ""),
                createdAt = m.optString("createdAt", ""),
            )
        },
    )

    // ── Performance ────────────────────────────────────────────

    suspend fun performance(days: Int? = null, tradingAccountId: String? = null): PerformanceReport {
        val body = send("GET", performancePath(days, tradingAccountId))
        // The summary object is required, and getJSONObject throws if it is missing. Every other
        // section falls back to defaults.
        val s = body.getJSONObject("summary")
        // A missing reliability block becomes an empty object, so status defaults to
        // INSUFFICIENT_SAMPLE and minimumTrades to 30.
        val r = body.optJSONObject("reliability") ?: JSONObject()
        return PerformanceReport(
            closedTrades = s.optInt("closedTrades", 0),
            openPositions = s.optInt("openPositions", 0),
            wins = s.optInt("wins", 0),
            losses = s.optInt("losses", 0),
            winRate = if (s.isNull("winRate")) null else s.optDouble("winRate"),
            netPnl = s.optString("netPnl", "0.00"),
            grossPnl = s.optString("grossPnl", "0.00"),
            commission = s.optString("commission", "0.00"),
            swap = s.optString("swap", "0.00"),
            averageWin = nullableString(s, "averageWin"),
            averageLoss = nullableString(s, "averageLoss"),
            profitFactor = if (s.isNull("profitFactor")) null else s.optDouble("profitFactor"),
            expectancy = nullableString(s, "expectancy"),
            bestTrade = nullableString(s, "bestTrade"),
            worstTrade = nullableString(s, "worstTrade"),
            maxDrawdown = s.optString("maxDrawdown", "0.00"),
            averageHoldingMinutes = if (s.isNull("averageHoldingMinutes")) null
            else s.optInt("averageHoldingMinutes"),
            status = r.optString("status", "INSUFFICIENT_SAMPLE"),
            statusDetail = r.optString("detail", ""),
            minimumTrades = r.optInt("minimumTrades", 30),
            equityCurve = objects(body.optJSONArray("equityCurve"))
                .mapNotNull { it.optString("cumulativeNetPnl").toDoubleOrNull() },
            bySymbol = objects(body.optJSONArray("bySymbol")).map {
                PerformanceGroup(
                    it.optString("key", ""), it.optInt("trades", 0),
                    it.optInt("wins", 0), it.optString("netPnl", "0.00"),
                )
            },
            recentTrades = objects(body.optJSONArray("recent")).map {
                ClosedTradeRow(
                    symbol = it.optString("symbol", ""),
                    side = it.optString("side", ""),
                    openedQuantity = it.optString("openedQuantity", ""),
                    averageEntryPrice = it.optString("averageEntryPrice", ""),
                    averageClosePrice = it.optString("averageClosePrice", ""),
                    realizedNetPnl = it.optString("realizedNetPnl", "0.00"),
                    closedAt = it.optString("closedAt", ""),
                )
            },
            curvePoints = objects(body.optJSONArray("equityCurve"))
                .mapNotNull { p ->
                    p.optString("cumulativeNetPnl").toDoubleOrNull()?.let {
                        // This uses the same numeric filter as equityCurve, so both lists skip the
                        // same entries and stay aligned one-to-one.
                        CurvePoint(
                            at = nullableString(p, "at"),
                            value = it,
                        )
                    }
                },
            bySide = objects(body.optJSONArray("bySide")).map {
                PerformanceGroup(
                    it.optString("key", ""), it.optInt("trades", 0),
                    it.optInt("wins", 0), it.optString("netPnl", "0.00"),
                )
            },
            byAssetClass = objects(body.optJSONArray("byAssetClass")).map {
                PerformanceGroup(
                    it.optString("key", ""), it.optInt("trades", 0),
                    it.optInt("wins", 0), it.optString("netPnl", "0.00"),
                )
            },
            startingBalance = listOf("startingBalance", "openingBalance", "balanceAtStart").firstNotNullOfOrNull { key ->
                when {
                    // The summary value is tried before the top-level one. Non-numeric text yields
                    // null, so the search moves on to the next key name.
                    s.has(key) && !s.isNull(key) -> s.optString(key).toDoubleOrNull()
                    body.has(key) && !body.isNull(key) -> body.optString(key).toDoubleOrNull()
                    else -> null
                }
            },
            daily = objects(body.optJSONArray("daily") ?: body.optJSONArray("dailyPnl")).mapNotNull { entry ->
                val day = nullableString(entry, "date") ?: nullableString(entry, "day")
                // Only the first ten characters are parsed, so a full timestamp such as
                // "YYYY-MM-DDThh:mm:ssZ" keeps just its date part.
                val parsedDay = try {
                    day?.take(10)?.let(LocalDate::parse) ?: return@mapNotNull null
                } catch (e: Throwable) {
                    // An unparseable date drops this one entry instead of failing the whole
                    // report.
                    return@mapNotNull null
                }
                val net = nullableString(entry, "netPnl") ?: nullableString(entry, "pnl")
                // Entries with no numeric netPnl or pnl are left out of the daily list.
                val parsedPnl = net?.toDoubleOrNull() ?: return@mapNotNull null
                DailyPnl(parsedDay, parsedPnl)
            },
        )
    }

    // ── AI support agent ─────────────────────

    /** Asks the in-app support agent a question. A 429 or 402 reply from the backend
     *  becomes [AgentReply.Limited]; other backend errors are rethrown. */
    suspend fun askAgent(
        question: String?,
        accountId: String?,
        language: String?,
        history: List<Pair<String, String>> = emptyList(),
    ): AgentReply = try {
        // Only ClientError.Backend is caught here. Any other failure propagates to the caller.
        val s = send("POST", "/support/agent/chat", agentBody(question, accountId, language, history))
        AgentReply.Answer(s.optString("answer", ""), s.optString("dataStatus", "UNAVAILABLE"))
    } catch (e: ClientError.Backend) {
        // A blank backend message is replaced by the fixed limit text. Any other status is
        // rethrown unchanged.
        if (e.status == 429 || e.status == 402) AgentReply.Limited(
            e.message?.takeIf { it.isNotBlank() }
                ?: "Today's KAVIX AI limit is used. It resets at midnight IST.",
        ) else throw e
    }
}
