package com.sellatia.trader.data

import org.json.JSONObject

class KavixBackendClient(
    private val transport: Transport = Transport(),
    private var accessToken: String? = null,
    private var refreshToken: String? = null,
) {
    companion object {
        /** Consumed refresh token → the issued (access, refresh) it produced. */
        private val rotations = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>()

        /** Keeps at most eight rotations, dropping the first key found once full. */
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // ConcurrentHashMap keys have no insertion order, so the key removed is arbitrary, not
            // necessarily the oldest.
            if (rotations.size >= 8) rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            rotations[spent] = access to refresh
        }
    }

    private enum class Refresh { DONE, REJECTED, UNAVAILABLE }

    private fun parseBrokerAiPlan(row: JSONObject): BrokerAiPlanEvidence {
        val plan = row.getJSONObject("plan")
        val entry = plan.getJSONObject("entryZone")
        return BrokerAiPlanEvidence(
            row.getString("brokerSymbol"),
            row.getString("quoteSource"),
            row.getString("quoteTickTimeAt"),
            row.getString("quoteCapturedAt"),
            row.getInt("quoteAgeSeconds"),
            plan.getString("symbol"),
            plan.getString("timeframe"),
            plan.getString("decision"),
            plan.get("confidence").toString(),
            nullableString(entry, "low"),
            nullableString(entry, "high"),
            nullableString(plan, "stopLoss"),
            nullableString(plan, "takeProfit1"),
            nullableString(plan, "takeProfit2"),
            nullableString(plan, "riskReward"),
            plan.getString("marketRegime"),
            plan.getString("explanation"),
            plan.getString("invalidationCondition"),
            plan.getString("provider"),
            plan.getString("modelVersion"),
            plan.getString("dataTimestamp"),
            strings(plan.getJSONArray("reasonsToTrade")),
            strings(plan.getJSONArray("reasonsNotToTrade")),
        )
    }

    /** Broker connections, or an empty list when the request or parsing fails. */
    suspend fun brokerConnections(): List<BrokerConnection> = runCatching {
        // Any failure, including a missing required key in one row, yields an empty list that
        // looks the same as having no connections.
        objects(send("GET", "/brokers/connections").getJSONArray("connections")).map(::parseBrokerConnection)
    }.getOrDefault(emptyList())

    /** Like [brokerConnections], but lets failures propagate. */
    suspend fun brokerConnectionsStrict(): List<BrokerConnection> =
        objects(send("GET", "/brokers/connections").getJSONArray("connections")).map(::parseBrokerConnection)

    private fun parseBrokerConnection(row: JSONObject): BrokerConnection {
        val account = row.getJSONObject("account")
        val banners = row.getJSONObject("banners")
        // Figures are optional and give null, while account and banners are required and throw
        // when absent.
        val figures = row.optJSONObject("figures")
        return BrokerConnection(
            row.getString("id"),
            row.getJSONObject("broker").getString("name"),
            row.getJSONObject("server").getString("name"),
            account.getString("loginMasked"),
            account.getString("kind"),
            account.getString("marginMode"),
            nullableString(account, "currency"),
            if (account.isNull("leverage")) null else account.optInt("leverage"),
            credentialAccessMode(row),
            nullableString(row, "accessMode") ?: "UNKNOWN",
            if (row.has("terminalAutoTradingEnabled") && !row.isNull("terminalAutoTradingEnabled")) {
                row.optBoolean("terminalAutoTradingEnabled")
            } else {
                null
            },
            // Only capabilities the app knows are kept.
            nullableString(row, "kavixExecutionCapability")?.takeIf { it in KAVIX_EXECUTION_CAPABILITIES },
            row.getString("status"),
            row.getString("mode"),
            row.optBoolean("killSwitch", false),
            row.optBoolean("terminalConnected", false),
            row.optBoolean("tradeAllowed", false),
            row.optBoolean("tradeExpert", false),
            row.getJSONObject("agent").getString("name"),
            row.getJSONObject("terminal").getString("instanceKey"),
            figures?.let {
                BrokerFigures(
                    nullableString(it, "balance"),
                    nullableString(it, "equity"),
                    nullableString(it, "usedMargin"),
                    nullableString(it, "freeMargin"),
                    nullableString(it, "marginLevel"),
                    nullableString(it, "floatingPnl"),
                    it.optInt("openPositions", 0),
                    it.optInt("pendingOrders", 0),
                )
            },
            nullableString(row, "lastSnapshotAt"),
            if (row.isNull("ageSeconds")) null else row.optInt("ageSeconds"),
            row.optBoolean("stale", true),
            banners.getString("readOnly"),
            nullableString(banners, "accessWarning"),
            nullableString(banners, "freshnessWarning"),
            row.optJSONObject("health")?.let { health ->
                val access = health.optJSONObject("access")
                BrokerHealth(
                    health.optString("state"),
                    health.optString("headline"),
                    health.optString("detail"),
                    nullableString(health, "action"),
                    health.optBoolean("live", false),
                    health.optBoolean("figuresOutOfDate", true),
                    if (health.isNull("ageSeconds")) null else health.optInt("ageSeconds"),
                    access?.optBoolean("credentialCanTrade", true) ?: true,
                    access?.optString("note") ?: "",
                )
            },
        )
    }

    /** Prefers the server's credentialAccessMode, then a known accessMode, else UNKNOWN. */
    private fun credentialAccessMode(row: JSONObject): String {
        val authoritative = nullableString(row, "credentialAccessMode")
        if (authoritative in CREDENTIAL_ACCESS_MODES) return authoritative!!
        // An unknown accessMode is not passed through; it becomes UNKNOWN like a missing one.
        return nullableString(row, "accessMode")?.takeIf { it in CREDENTIAL_ACCESS_MODES } ?: "UNKNOWN"
    }

    /** Turns a response into JSON; 204 or a blank body yields an empty object, failures become [ClientError]. */
    private fun decode(response: HttpResponse, authenticated: Boolean = true): JSONObject {
        // This runs before any status check, so a 204 or blank body returns an empty object
        // whatever the status code.
        if (response.status == 204 || response.body.isBlank()) return JSONObject()
        // Only authenticated calls map 401 to Unauthorized; unauthenticated ones fall through and
        // surface as a Backend error with status 401.
        if (response.status == 401 && authenticated) throw ClientError.Unauthorized()
        if (response.status !in 200..299) {
            // A body that is not JSON, or has no "error" object, gives a null here, so a 502 HTML
            // page becomes "Request failed (502)" with a null code.
            val error = runCatching { JSONObject(response.body).optJSONObject("error") }.getOrNull()
            val message = error?.optString("message")
            val code = error?.optString("code")?.takeIf { it.isNotBlank() }
            throw ClientError.Backend(
                message?.takeIf { it.isNotBlank() } ?: "Request failed (${response.status})",
                code,
                response.status,
            )
        }
        // A 2xx body that is not valid JSON throws JSONException, not ClientError.
        return JSONObject(response.body)
    }
}
