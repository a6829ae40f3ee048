package com.sellatia.trader.data

import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

class KavixBackendClient {

    companion object {
        /**
         * Remembers one token rotation: the spent token maps to the new
         * access/refresh pair. Once the bound is reached, the first key
         * is evicted before the new entry goes in.
         */
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // A spent token already in the map still triggers an eviction when the bound is
            // reached, so re-recording it can drop another entry even though the size would not
            // grow.
            if (rotations.size >= ROTATION_MEMORY) {
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            rotations[spent] = access to refresh
        }

        /**
         * Eviction runs before insertion, so the map never holds more than this many rotations
         * after a call.
         */
        private const val ROTATION_MEMORY = 8
    }

    // ── Brokers ──────────────────────────────────────────────────────────────

    /** Lists the MetaAPI connections, parsed by [MetaApiParsing.connections]. */
    suspend fun metaApiConnections(): List<MetaApiConnectionRow> =
        MetaApiParsing.connections(
            send("GET", "/brokers/metaapi/connections"),
        )

    /** Lists the MetaAPI connections, parsed by [MetaApiParsing.connectionsStrict]. */
    suspend fun metaApiConnectionsStrict(): List<MetaApiConnectionRow> =
        MetaApiParsing.connectionsStrict(
            send("GET", "/brokers/metaapi/connections"),
        )

    /** The broker-connect consent terms. */
    suspend fun consentTerms(): ConsentTerms =
        MetaApiParsing.consentTerms(
            send("GET", "/brokers/connect/consent-terms"),
        )

    /**
     * Turn on backend autopilot for a MetaAPI connection.
     *
     * Sends [consentVersion] as the accepted consent version and returns
     * the server's `notice`, if any.
     */
    @Throws(JSONException::class)
    suspend fun metaApiEnableAutopilot(connectionId: String, consentVersion: String): String? {
        // Acceptance is always sent as true, e.g. {"consent":{"version":"v2","accepted":true}};
        // only the version varies.
        val body = JSONObject()
            .put(
                "consent",
                JSONObject()
                    .put("version", consentVersion)
                    .put("accepted", true),
            )
        return send("POST", "/brokers/metaapi/$connectionId/autopilot", body.toString(), write = true)
            .nullableString("notice")
    }

    // ── Risk profile + Risk & Reward ─────────────────────────────────────────

    /**
     * The active risk profile for one trading account, or null when the
     * response carries none.
     */
    suspend fun riskProfile(tradingAccountId: String): JSONObject? =
        send("GET", "/risk/profile?tradingAccountId=${tradingAccountId.query()}")
            .optJSONObject("profile")

    /**
     * The active profile and the server preview, taken from one read.
     * The preview is null when [RiskChoices.serverPreview] fails on the body.
     */
    suspend fun riskProfileRead(tradingAccountId: String): RiskProfileRead {
        val q = tradingAccountId.query()
        val body = send("GET", "/risk/profile?tradingAccountId=$q")
        return RiskProfileRead(
            body.optJSONObject("profile"),
            runCatching { RiskChoices.serverPreview(body) }.getOrNull(),
        )
    }

    /** Saves the custom dials for a trading account, with its package and a reason. */
    @Throws(JSONException::class)
    suspend fun saveRiskOverrides(
        tradingAccountId: String,
        packageCode: String,
        overrides: Map<String, Double>,
        reason: String,
    ) {
        // The overrides map becomes a nested JSON object keyed by dial name, e.g. {"riskPct":1.5}.
        val body = JSONObject()
            .put("tradingAccountId", tradingAccountId)
            .put("package", packageCode)
            .put("overrides", JSONObject(overrides))
            .put("reason", reason)
        send("PUT", "/risk/profile", body.toString(), write = true)
    }

    /** The Risk & Reward preview for the chosen dials; any dial may be null. */
    @Throws(UnsupportedEncodingException::class)
    suspend fun riskRewardPreview(
        tradingAccountId: String,
        riskPct: Double? = null,
        weeklyLossPct: Double? = null,
        goalPct: Double? = null,
    ): RiskRewardPreview = send(
        "GET",
        "/autopilot/risk-reward/preview?" +
            RiskRewards.previewQuery(tradingAccountId, riskPct, weeklyLossPct, goalPct),
    ).let { RiskRewards.parsePreview(it) }

    /** Saves the Risk & Reward selection for a trading account. */
    suspend fun saveRiskReward(
        tradingAccountId: String,
        selection: RiskRewardSelection,
    ) {
        send(
            "PUT", "/autopilot/risk-reward",
            RiskRewards.saveBody(tradingAccountId, selection).toString(),
            write = true,
        )
    }

    /**
     * Connect a trading account. Returns the connection id, its initial
     * status and the demo expiry, if any; runtime account figures are
     * fetched separately through [metaApiStatus].
     */
    suspend fun metaApiConnect(
        serverName: String,
        login: String,
        password: String,
        accountType: String,
    ): MetaApiConnectResult =
        metaApiConnect(MetaApiConnectRequest(serverName, login, password, accountType))

    suspend fun metaApiConnect(request: MetaApiConnectRequest): MetaApiConnectResult =
        try {
            val j = send("POST", "/brokers/metaapi/connect", request.body().toString())
            // A missing connection, id or status throws inside the try and goes through rethrow;
            // only demoExpiresAt may be absent.
            val c = j.getJSONObject("connection")
            MetaApiConnectResult(
                id = c.getString("id"),
                status = c.getString("status"),
                demoExpiresAt = c.nullableString("demoExpiresAt"),
            )
        } catch (t: Throwable) { throw rethrow(t) }

    /** The status of one MetaAPI connection. */
    @Throws(JSONException::class)
    suspend fun metaApiStatus(id: String): MetaApiStatus {
        val c = send("GET", "/brokers/metaapi/$id/status")
            .getJSONObject("connection")
        // The figures object is optional in the response.
        val figures = c.optJSONObject("figures")?.let {
            // Leverage is null when the key is missing or JSON null; a non-numeric value comes
            // back as 0 from optInt rather than null.
            MetaApiFigures(
                balance = it.nullableString("balance"),
                equity = it.nullableString("equity"),
                currency = it.nullableString("currency"),
                leverage = if (it.isNull("leverage")) null else it.optInt("leverage"),
            )
        }
        // The id and status are required and throw JSONException when absent, while isDemo falls
        // back to false and the other fields to null.
        return MetaApiStatus(
            id = c.getString("id"),
            status = c.getString("status"),
            isDemo = c.optBoolean("isDemo", false),
            demoExpiresAt = c.nullableString("demoExpiresAt"),
            figures = figures,
            lastError = c.nullableString("lastError"),
            tradingAccountId = c.nullableString("tradingAccountId"),
        )
    }

}
