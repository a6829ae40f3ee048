package com.sellatia.trader.data

import org.json.JSONObject

class KavixBackendClient {
    /**
     * Disconnect is sent with retry = true and bind is not. If "notice" is absent or blank,
     * optString gives "" and this fixed message is returned instead.
     */
    suspend fun metaApiDisconnect(connectionId: String, reason: String): String =
        send(
            "POST",
            "/brokers/metaapi/$connectionId/disconnect",
            JSONObject().put("reason", reason).toString(),
            retry = true,
        ).optString("notice").ifBlank { "Account disconnected. Open positions stay at your broker." }

    suspend fun metaApiBind(connectionId: String, tradingAccountId: String): MetaApiStatus {
        // A missing "connection" object throws JSONException, so a reply without it fails the bind
        // call.
        val row =
            send(
                "POST",
                "/brokers/metaapi/$connectionId/bind",
                JSONObject().put("tradingAccountId", tradingAccountId).toString(),
            ).getJSONObject("connection")
        // Figures are null when "figures" is absent or not an object.
        val figures =
            row.optJSONObject("figures")?.let {
                MetaApiFigures(
                    balance = it.nullableString("balance"),
                    equity = it.nullableString("equity"),
                    currency = it.nullableString("currency"),
                    leverage = if (it.isNull("leverage")) null else it.optInt("leverage"),
                )
            }
        return MetaApiStatus(
            id = row.getString("id"),
            status = row.getString("status"),
            isDemo = row.optBoolean("isDemo", false),
            demoExpiresAt = row.nullableString("demoExpiresAt"),
            figures = figures,
            lastError = row.nullableString("lastError"),
            tradingAccountId = row.nullableString("tradingAccountId"),
        )
    }

    /**
     * "execution" is required and throws if absent, while "safety" is optional.
     */
    private fun parseAuthorization(row: JSONObject): TradingAuthorizationView {
        val execution = row.getJSONObject("execution")
        val safety = row.optJSONObject("safety")
        return TradingAuthorizationView(
            status = row.getString("status"),
            blockedReason = row.nullableString("blockedReason"),
            safetyChecks = safety?.optJSONArray("checks").objects().map { check ->
                SafetyCheckRow(
                    code = check.getString("code"),
                    passed = check.getBoolean("passed"),
                    detail = check.getString("detail"),
                    terminal = check.optBoolean("terminal", false),
                )
            },
            executionEnabled = execution.optBoolean("enabled", false),
            executionReason = execution.getString("reason"),
        )
    }

    suspend fun brokerAiUniverse(connectionId: String): BrokerAiUniverse {
        val row = send("GET", "/brokers/ai/universe?connectionId=$connectionId").getJSONObject("universe")
        return parseBrokerAiUniverse(row)
    }

    suspend fun brokerMarketQuote(connectionId: String, symbol: String): BrokerQuoteContract {
        val row = send(
            "GET",
            "/brokers/ai/quote?connectionId=${connectionId.query()}&symbol=${symbol.query()}",
        )
        return parseBrokerQuote(row)
    }

    suspend fun brokerMarketCandles(
        connectionId: String,
        symbol: String,
        timeframe: String,
        limit: Int = 120,
    ): BrokerCandleContract {
        // Both checks throw IllegalArgumentException before any request is sent. The default limit
        // of 120 is also the upper bound.
        require(timeframe in BROKER_MARKET_TIMEFRAMES) { "Unsupported broker candle timeframe" }
        require(limit in 1..120) { "Broker candle limit must be between 1 and 120" }
        val row = send(
            "GET",
            "/brokers/ai/candles?connectionId=${connectionId.query()}&symbol=${symbol.query()}" +
                "&timeframe=${timeframe.query()}&limit=$limit",
        )
        return parseBrokerCandles(row)
    }

    /**
     * valueOf throws on any classification name not in BrokerDataFreshness. That failure aborts
     * parsing of the whole quote or candle reply.
     */
    private fun parseBrokerFreshness(row: JSONObject): BrokerFreshness =
        BrokerFreshness(
            classification = BrokerDataFreshness.valueOf(row.getString("classification")),
            thresholdSeconds = row.getInt("thresholdSeconds"),
            ageSeconds = if (row.isNull("ageSeconds")) null else row.getInt("ageSeconds"),
            basedOn = row.getString("basedOn"),
        )

    private fun parseBrokerClock(row: JSONObject): BrokerClockEvidence =
        BrokerClockEvidence(
            venueTickTime = row.nullableString("venueTickTime"),
            bridgeCapturedAtUtc = row.nullableString("bridgeCapturedAtUtc"),
            venueClockSkewSeconds = if (row.isNull("venueClockSkewSeconds")) {
                null
            } else {
                row.getInt("venueClockSkewSeconds")
            },
            candleTimestampsAreVenueLabels = row.optBoolean("candleTimestampsAreVenueLabels", false),
        )

    /**
     * Prices are kept as the server's strings and not parsed to numbers. Only digits is read as an
     * int.
     */
    private fun parseBrokerQuote(row: JSONObject): BrokerQuoteContract =
        BrokerQuoteContract(
            mode = row.getString("mode"),
            connectionId = row.getString("connectionId"),
            brokerSymbol = row.getString("brokerSymbol"),
            canonicalSymbol = row.nullableString("canonicalSymbol"),
            source = row.getString("source"),
            sourceDetail = row.getString("sourceDetail"),
            freshness = parseBrokerFreshness(row.getJSONObject("freshness")),
            clockEvidence = parseBrokerClock(row.getJSONObject("clockEvidence")),
            quote = row.optJSONObject("quote")?.let { quote ->
                BrokerQuoteValue(
                    bid = quote.getString("bid"),
                    ask = quote.getString("ask"),
                    spread = quote.getString("spread"),
                    spreadPoints = quote.nullableString("spreadPoints"),
                    last = quote.nullableString("last"),
                    digits = quote.getInt("digits"),
                )
            },
        )

    private fun parseBrokerCandles(row: JSONObject): BrokerCandleContract =
        BrokerCandleContract(
            mode = row.getString("mode"),
            connectionId = row.getString("connectionId"),
            brokerSymbol = row.getString("brokerSymbol"),
            canonicalSymbol = row.nullableString("canonicalSymbol"),
            timeframe = row.getString("timeframe"),
            source = row.getString("source"),
            sourceDetail = row.getString("sourceDetail"),
            freshness = parseBrokerFreshness(row.getJSONObject("freshness")),
            clockEvidence = parseBrokerClock(row.getJSONObject("clockEvidence")),
            candles = row.getJSONArray("candles").objects().map { candle ->
                BrokerCandle(
                    timestamp = candle.getString("timestamp"),
                    open = candle.getString("open"),
                    high = candle.getString("high"),
                    low = candle.getString("low"),
                    close = candle.getString("close"),
                    tickVolume = candle.nullableString("tickVolume"),
                    spreadPoints = if (candle.isNull("spreadPoints")) null else candle.getInt("spreadPoints"),
                    bridgeCapturedAtUtc = candle.getString("bridgeCapturedAtUtc"),
                )
            },
        )

    suspend fun brokerAiRisk(connectionId: String): BrokerAiRisk {
        val row = send("GET", "/brokers/ai/risk?connectionId=$connectionId").getJSONObject("risk")
        return parseBrokerAiRisk(row)
    }

}
