/*
 * Fetches market rows, candles, AI trade plans and status flags from an HTTP JSON backend and maps
 * them into the app's models. Every public call switches to Dispatchers.IO and goes through the
 * private get helper, which makes one GET request, rejects non-2xx codes and parses the body as a
 * JSONObject. Market, candle and plan calls turn any failure into OfflinePhaseAException with a
 * user-facing message, while the status and session calls swallow failures and return fallback
 * values. parsePlan and the JSONObject extensions at the end turn the analysis payload into
 * MobileAiPlan.
 */
package com.sellatia.trader.data

import com.sellatia.trader.core.Candle
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The base URL is read once at construction from the kavix.market.url system property, with a
 * built-in default; get trims trailing slashes, so a value with or without one works.
 */
class KavixApiRepository(
    private val baseUrl: String = System.getProperty("kavix.market.url") ?: "https://api.trader-backend.example",
) : KavixMobileRepository {

    override suspend fun marketSnapshot(): List<MobileMarketRow> = withContext(Dispatchers.IO) {
        try {
            val symbols = get("/market/symbols").getJSONArray("symbols")
            val quotes = get("/market/quotes").getJSONArray("quotes")
            // Quotes are indexed by symbol so each symbol row can find its quote; if a symbol
            // appears twice, the later quote wins because put overwrites.
            val quoteMap = buildMap {
                for (index in 0 until quotes.length()) {
                    val item = quotes.getJSONObject(index)
                    put(item.getString("symbol"), item)
                }
            }
            val rows = mutableListOf<MobileMarketRow>()
            for (index in 0 until symbols.length()) {
                val symbolJson = symbols.getJSONObject(index)
                // A symbol that has no enabled flag counts as disabled and is skipped.
                if (!symbolJson.optBoolean("enabled", false)) continue
                val symbol = symbolJson.getString("symbol")
                // Enabled symbols without a quote are dropped, so the result can be shorter than
                // the enabled symbol list.
                val quote = quoteMap[symbol] ?: continue
                rows += MobileMarketRow(
                    symbol = symbol,
                    displayName = symbolJson.getString("displayName"),
                    assetClass = symbolJson.getString("assetType"),
                    bid = quote.getString("bid"),
                    ask = quote.getString("ask"),
                    spread = quote.getString("spread"),
                    marketOpen = quote.getBoolean("marketOpen"),
                )
            }
            rows
        } catch (error: Exception) {
            // Any network, status or parsing error, including a single missing key, discards every
            // row built so far.
            throw OfflinePhaseAException("KAVIX backend is unavailable", error)
        }
    }

    override suspend fun marketCandles(symbol: String, timeframe: String, limit: Int): List<Candle> =
        withContext(Dispatchers.IO) {
            try {
                val upperSymbol = symbol.uppercase()
                // Only the symbol is uppercased; timeframe and limit go into the query exactly as
                // passed.
                val response = get("/market/candles?symbol=$upperSymbol&timeframe=$timeframe&limit=$limit")
                val array = response.getJSONArray("candles")
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    // The timestamp must be an ISO-8601 instant and becomes epoch milliseconds;
                    // prices arrive as strings and are converted to Double.
                    Candle(
                        openTime = Instant.parse(item.getString("timestamp")).toEpochMilli(),
                        open = item.getString("open").toDouble(),
                        high = item.getString("high").toDouble(),
                        low = item.getString("low").toDouble(),
                        close = item.getString("close").toDouble(),
                    )
                }
            } catch (error: Exception) {
                throw OfflinePhaseAException("Chart data is temporarily unavailable", error)
            }
        }

    override suspend fun aiPlan(symbol: String, timeframe: String): MobileAiPlan =
        withContext(Dispatchers.IO) {
            try {
                val response = get("/ai/analysis/${symbol.uppercase()}?timeframe=$timeframe")
                parsePlan(response.getJSONObject("analysis"))
            } catch (error: Exception) {
                throw OfflinePhaseAException("AI analysis is temporarily unavailable", error)
            }
        }

    /**
     * The first value is healthy and the second is executionEnabled; on any failure both are
     * false.
     */
    override suspend fun aiStatus(): Pair<Boolean, Boolean> = withContext(Dispatchers.IO) {
        try {
            val response = get("/ai/status")
            response.getBoolean("healthy") to response.getBoolean("executionEnabled")
        } catch (_: Exception) {
            false to false
        }
    }

    /**
     * On any failure this returns the "Simulated feed" label instead of throwing.
     */
    override suspend fun marketSession(): String = withContext(Dispatchers.IO) {
        try {
            get("/market/status").getJSONObject("provider").getString("session")
        } catch (_: Exception) {
            "Simulated feed"
        }
    }

    private fun get(path: String): JSONObject {
        val connection = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 3 seconds to connect and 5 seconds to read.
            connectTimeout = 3_000
            readTimeout = 5_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            // A code outside 200..299, such as 404, throws before the body is read, and the public
            // callers wrap it.
            if (connection.responseCode !in 200..299) {
                throw OfflinePhaseAException("Backend returned ${connection.responseCode}")
            }
            // The reader is closed by use, and the finally block disconnects even when reading or
            // parsing throws.
            return connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Unknown decision or freshness names make valueOf throw, which aiPlan reports as unavailable
     * analysis.
     */
    private fun parsePlan(value: JSONObject): MobileAiPlan =
        MobileAiPlan(
            symbol = value.getString("symbol"),
            timeframe = value.getString("timeframe"),
            decision = AiDecision.valueOf(value.getString("decision")),
            confidence = value.getBigDecimal("confidence"),
            entryLow = value.getJSONObject("entryZone").nullableString("low"),
            entryHigh = value.getJSONObject("entryZone").nullableString("high"),
            stopLoss = value.nullableString("stopLoss"),
            takeProfit1 = value.nullableString("takeProfit1"),
            takeProfit2 = value.nullableString("takeProfit2"),
            riskReward = value.nullableBigDecimal("riskReward"),
            expectedHoldingTime = value.getString("expectedHoldingTime"),
            regime = value.getString("marketRegime"),
            reasonsToTrade = value.getJSONArray("reasonsToTrade").strings(),
            reasonsNotToTrade = value.getJSONArray("reasonsNotToTrade").strings(),
            invalidation = value.getString("invalidationCondition"),
            whatCanGoWrong = value.getJSONArray("whatCanGoWrong").strings(),
            dataTimestamp = value.getString("dataTimestamp"),
            provider = value.getString("provider"),
            freshness = DataFreshness.valueOf(value.getString("freshness")),
            modelVersion = value.getString("modelVersion"),
            explanation = value.getString("explanation"),
        )
}

/**
 * Builds the BigDecimal from the value's string form; a missing key throws from get.
 */
internal fun JSONObject.getBigDecimal(key: String): BigDecimal = BigDecimal(get(key).toString())

/**
 * isNull is true both for an absent key and for JSON null, and both give null.
 */
internal fun JSONObject.nullableBigDecimal(key: String): BigDecimal? =
    if (isNull(key)) null else BigDecimal(get(key).toString())
