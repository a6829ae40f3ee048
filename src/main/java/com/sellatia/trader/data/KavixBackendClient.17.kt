package com.sellatia.trader.data

import org.json.JSONObject

class KavixBackendClient {
    /**
     * GET /brokers/connections/:id/positions (read-only). When the request fails for any
     * reason other than an unauthorised session, falls back to [brokerPositionPreview].
     */
    suspend fun liveTrades(connectionId: String): LiveTrades {
        val result =
            runCatching {
                // A body that is not a JSON object fails the cast here and is treated like any
                // other request failure.
                send(method = "GET", path = "/brokers/connections/$connectionId/positions") as JSONObject
            }
        if (result.isSuccess) {
            val response = result.getOrThrow()
            // Only the send and the cast sit inside runCatching, so a response without
            // `positions`, or with malformed rows, throws JSONException to the caller instead of
            // falling back.
            val positions = response.getJSONArray("positions").objects().map { parseBrokerPosition(it) }
            // `orders` is optional on the endpoint, so it is read with optJSONArray.
            val orders =
                response.optJSONArray("orders").objects().map { parsePendingOrder(it) }
            return LiveTrades(positions = positions, pendingOrders = orders)
        }
        val cause = result.exceptionOrNull()
        // An unauthorised session surfaces unchanged; other request failures degrade
        // to the preview positions.
        if (cause is ClientError.Unauthorized) throw cause
        // No pending orders are passed, so the preview carries only positions.
        return LiveTrades(positions = brokerPositionPreview(connectionId))
    }

    /**
     * GET /brokers/metaapi/:id/positions — the MetaAPI counterpart of [liveTrades], using the
     * same row shape. Unlike [liveTrades] there is no fallback: failures propagate. The
     * broker's `sync` bookkeeping is attached when the response carries it.
     */
    suspend fun metaApiLiveTrades(connectionId: String): LiveTrades {
        // A non-object body fails this cast and propagates, as any other failure does here.
        val response = send(method = "GET", path = "/brokers/metaapi/$connectionId/positions") as JSONObject
        val positions = response.getJSONArray("positions").objects().map { parseBrokerPosition(it) }
        // `sync` may be absent; it is read with optJSONObject.
        val sync = Mt5SyncRules.parse(response.optJSONObject("sync"))
        return LiveTrades(positions = positions, sync = sync)
    }

    // One row shape for the connection and MetaAPI position lists: every value reaches
    // the UI as a string.
    private fun parseBrokerPosition(row: JSONObject): BrokerPositionPreview =
        BrokerPositionPreview(
            ticket = row.get("ticket").toString(),
            symbol = row.getString("symbol"),
            side = row.getString("side"),
            volume = row.get("volume").toString(),
            openPrice = row.get("openPrice").toString(),
            profit = row.nullableString("profit"),
            currentPrice = row.nullableString("currentPrice"),
            stopLoss = row.nullableString("stopLoss"),
            takeProfit = row.nullableString("takeProfit"),
            swap = row.nullableString("swap"),
            magic = row.nullableString("magic"),
            comment = row.nullableString("comment"),
            openedAt = row.nullableString("openedAt"),
        )

    // The order type defaults to "ORDER"; the price is read from `priceOpen`, else `price`.
    private fun parsePendingOrder(row: JSONObject): PendingOrderPreview =
        PendingOrderPreview(
            row.get("ticket").toString(),
            row.getString("symbol"),
            row.optString("orderType", "ORDER"),
            row.get("volume").toString(),
            (row.opt("priceOpen") ?: row.opt("price")).toString(),
            row.nullableString("stopLoss"),
            row.nullableString("takeProfit"),
            row.nullableString("placedAt"),
        )

    /** Tries each of TRACK_RECORD_PATHS in order; the first response that parses to a
     *  track record wins. Null when no path yields one. */
    suspend fun trackRecord(): TrackRecord? {
        for (path in TRACK_RECORD_PATHS) {
            val record =
                runCatching { TrackRecords.parse(send(method = "GET", path = path) as JSONObject) }.getOrNull()
            // A parse that yields null also moves on, so a later path can still win.
            if (record != null) return record
        }
        return null
    }

    // Eligible entries always carry a canonical symbol and quote freshness; excluded
    // entries may lack a canonical symbol and carry no quote data.
    private fun parseBrokerAiUniverse(row: JSONObject): BrokerAiUniverse {
        // Both `counts` and `provenance` are required; a missing object throws JSONException
        // before any entry is built.
        val counts = row.getJSONObject("counts")
        val provenance = row.getJSONObject("provenance")
        return BrokerAiUniverse(
            connectionId = row.getString("connectionId"),
            eligible =
                row.getJSONArray("eligible").objects().map { entry ->
                    BrokerAiUniverseEntry(
                        brokerSymbol = entry.getString("brokerSymbol"),
                        canonicalSymbol = entry.getString("canonicalSymbol"),
                        assetClass = entry.getString("assetClass"),
                        quoteAgeSeconds = entry.getInt("quoteAgeSeconds"),
                        venueClockSkewSeconds = entry.getInt("venueClockSkewSeconds"),
                    )
                },
            excluded =
                row.getJSONArray("excluded").objects().map { entry ->
                    BrokerAiExclusion(
                        brokerSymbol = entry.getString("brokerSymbol"),
                        canonicalSymbol = entry.nullableString("canonicalSymbol"),
                        reason = entry.getString("reason"),
                    )
                },
            counts =
                BrokerAiUniverseCounts(
                    brokerListed = counts.getInt("brokerListed"),
                    mapped = counts.getInt("mapped"),
                    freshQuotes = counts.getInt("freshQuotes"),
                    eligible = counts.getInt("eligible"),
                ),
            brokerSymbolsFrom = provenance.getString("brokerSymbolsFrom"),
            quotesFrom = provenance.getString("quotesFrom"),
        )
    }

    private fun parseBrokerAiRisk(row: JSONObject): BrokerAiRisk =
        BrokerAiRisk(
            connectionId = row.getString("connectionId"),
            evaluatedAt = row.getString("evaluatedAt"),
            checks =
                row.getJSONArray("checks").objects().map { c ->
                    BrokerAiRiskCheck(
                        code = c.getString("code"),
                        status = c.getString("status"),
                        detail = c.getString("detail"),
                    )
                },
            cleanForPaper = row.getBoolean("cleanForPaper"),
            cleanForAnalysis = row.getBoolean("cleanForAnalysis"),
        )

    private fun parseBrokerAiRejection(row: JSONObject): BrokerAiRejection =
        BrokerAiRejection(
            symbol = row.getString("symbol"),
            reason = row.getString("reason"),
        )

    private companion object {
        // Remembers the access/refresh pair that replaced a spent refresh token. Once 8
        // entries are held, one existing entry is evicted before the new one is added.
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // Eviction runs before the insert, so this call never leaves more than 8 entries.
            // Re-recording a spent token already held at size 8 still evicts one entry.
            if (rotations.size >= 8) rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            rotations[spent] = access to refresh
        }
    }
}
