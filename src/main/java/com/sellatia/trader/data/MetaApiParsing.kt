/*
 * Turns JSON response bodies into MetaApiConnectionRow and ConsentTerms models. connections walks
 * the connections array, keeps entries of kind METAAPI and flattens their nested account, figures,
 * autopilot, execution, banners, broker and server objects into one flat row. The private str
 * helper turns missing, null or blank strings into null throughout. connectionsStrict checks only
 * that the array exists, then reuses the lenient path.
 */
package com.sellatia.trader.data

import org.json.JSONObject

/**
 * JSON → model mapping for MetaApi cloud connections.
 */
object MetaApiParsing {

    /**
     * Strict parser for load paths. Throws (via `getJSONArray`) when
     * `connections` is missing instead of returning an empty list.
     */
    fun connectionsStrict(body: JSONObject): List<MetaApiConnectionRow> {
        // The result is discarded. The call exists only to throw a JSONException when connections
        // is missing or is not an array.
        body.getJSONArray("connections")
        return connections(body)
    }

    /**
     * The lenient variant, so a missing array yields an empty list rather than an error.
     */
    fun connections(body: JSONObject): List<MetaApiConnectionRow> {
        val arr = body.optJSONArray("connections") ?: return emptyList()
        // Non-object entries are dropped. Within a kept METAAPI entry, getString("id") throws when
        // id is absent, which fails the whole call rather than skipping that row.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("kind") == "METAAPI" }
            .map { c ->
                val account = c.optJSONObject("account")
                // Any nested object may be absent. Its string fields then become null, and its
                // booleans fall back to false via the elvis.
                val autopilot = c.optJSONObject("autopilot")
                val figures = c.optJSONObject("figures")
                val execution = c.optJSONObject("execution")
                val banners = c.optJSONObject("banners")
                // Defaults matter when fields are missing: status becomes PENDING, stale becomes
                // true, and bound and killSwitch become false.
                MetaApiConnectionRow(
                    id = c.getString("id"),
                    status = c.optString("status", "PENDING"),
                    label = c.str("label"),
                    accountKind = account?.str("kind"),
                    currency = account?.str("currency"),
                    balance = figures?.str("balance"),
                    tradingAccountId = c.str("tradingAccountId"),
                    bound = c.optBoolean("bound", false),
                    autopilotStatus = autopilot?.str("status"),
                    hasRiskProfile = autopilot?.optBoolean("hasRiskProfile", false) ?: false,
                    realActivationRequired =
                        execution?.optBoolean("realActivationRequired", false) ?: false,
                    brokerName = c.optJSONObject("broker")?.str("name"),
                    serverName = c.optJSONObject("server")?.str("name"),
                    loginMasked = account?.str("loginMasked"),
                    leverage = account?.takeIf { it.has("leverage") && !it.isNull("leverage") }
                        ?.optInt("leverage"),
                    equity = figures?.str("equity"),
                    floatingPnl = figures?.str("floatingPnl"),
                    lastSnapshotAt = c.str("lastSnapshotAt"),
                    ageSeconds = if (c.has("ageSeconds") && !c.isNull("ageSeconds")) {
                        // org.json optInt gives 0 for a value it cannot convert, so a non-numeric
                        // ageSeconds reads as 0.
                        c.optInt("ageSeconds")
                    } else {
                        // An absent or JSON-null ageSeconds stays null, keeping unknown age
                        // distinct from 0 seconds.
                        null
                    },
                    stale = c.optBoolean("stale", true),
                    killSwitch = c.optBoolean("killSwitch", false),
                    executionCapability = c.str("kavixExecutionCapability"),
                    autoTradingNote = execution?.str("autoTradingNote"),
                    freshnessWarning = banners?.str("freshnessWarning"),
                    // `realActivation` is read from the connection row first, then
                    // from `execution`; it may be a plain string or `{state, message}`.
                    realActivation = activationState(c, "realActivation")
                        ?: execution?.let { activationState(it, "realActivation") },
                    realActivationMessage = activationMessage(c, "realActivation")
                        ?: execution?.let { activationMessage(it, "realActivation") },
                    executionMode = c.str("executionMode")
                        ?: execution?.str("executionMode")
                        ?: execution?.str("mode"),
                )
            }
    }

    /**
     * version is required and throws when absent. text defaults to an empty string, and a blank
     * notice becomes null.
     */
    fun consentTerms(body: JSONObject): ConsentTerms =
        ConsentTerms(
            version = body.getString("version"),
            text = body.optString("text", ""),
            notice = body.str("notice"),
        )

    /**
     * optString also stringifies non-string values, so 5 gives "5", while "  " gives null.
     */
    private fun JSONObject.str(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

    /** The `state` of a `{ "state": "…" }` object under [key], or the non-blank string itself. */
    private fun activationState(obj: JSONObject, key: String): String? =
        when (val a = obj.opt(key)) {
            is JSONObject -> a.str("state")
            is String -> a.takeIf { it.isNotBlank() }
            else -> null
        }

    /** Pull the `message` out of `{ "realActivation": { "message": "…" } }`. */
    private fun activationMessage(obj: JSONObject, key: String): String? =
        (obj.opt(key) as? JSONObject)?.str("message")
}
