package com.sellatia.trader.data

import java.util.Locale
import org.json.JSONObject

class KavixBackendClient {

    companion object {
        // Keeps at most eight spent tokens, dropping the first key the map yields before adding a new one.
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // The check runs before the insert, so the map stays at eight or fewer. Re-recording a
            // token already present still drops an entry when full.
            if (rotations.size >= 8) {
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            rotations[spent] = access to refresh
        }
    }

    suspend fun requestPasswordReset(email: String) {
        send(
            "POST",
            "/auth/password/forgot",
            JSONObject().put("email", email.trim().lowercase(Locale.ROOT)).toString(),
            false,
        )
    }

    suspend fun accounts(): List<TradingAccountSummary> =
        objects(send("GET", "/accounts").getJSONArray("accounts")).map {
            TradingAccountSummary(
                it.getString("id"),
                it.getString("accountNumber"),
                it.getString("environment"),
                it.getString("currencyCode"),
                it.getInt("leverage"),
                it.getString("accountStatus"),
                nullableString(it, "createdAt"),
            )
        }

    suspend fun accountState(tradingAccountId: String): AccountState {
        val body = send("GET", "/execution/account?tradingAccountId=$tradingAccountId")
        return AccountState(
            body.optString("currency", "USD"),
            body.getString("balance"),
            body.getString("availableBalance"),
            body.getString("equity"),
            body.getString("usedMargin"),
            body.getString("freeMargin"),
            nullableString(body, "marginLevel"),
            body.getString("floatingPnl"),
            body.getInt("openPositions"),
            body.optBoolean("pricingHealthy", true),
            objects(body.optJSONArray("positions")).map(::parsePosition),
        )
    }

    suspend fun openPositions(tradingAccountId: String): List<OpenPosition> =
        objects(send("GET", "/execution/positions?tradingAccountId=$tradingAccountId").getJSONArray("positions"))
            .filter { it.getString("status") == "OPEN" || it.getString("status") == "PARTIALLY_CLOSED" }
            .map(::parsePosition)

    suspend fun history(tradingAccountId: String): List<ClosedTrade> {
        val positions =
            objects(send("GET", "/execution/positions?tradingAccountId=$tradingAccountId").getJSONArray("positions"))
                .filter { it.getString("status") == "CLOSED" }
        // With no closed positions, return before the decision and order lookups so neither
        // request is sent.
        if (positions.isEmpty()) return emptyList()

        // Origins are best effort: a failed lookup leaves every trade without one.
        val decisionSource = runCatching {
            objects(send("GET", "/risk/decisions?tradingAccountId=$tradingAccountId").getJSONArray("decisions"))
                .associate { it.getString("id") to it.optString("source", "") }
        }.getOrDefault(emptyMap())

        val positionOrigin = runCatching {
            objects(send("GET", "/execution/orders?tradingAccountId=$tradingAccountId").getJSONArray("orders"))
                .filter { !it.isNull("positionId") }
                .associate { it.getString("positionId") to decisionSource[it.optString("riskDecisionId")] }
        }.getOrDefault(emptyMap())

        return positions.map {
            ClosedTrade(
                it.getString("id"),
                it.getString("symbol"),
                it.getString("side"),
                it.getString("openedQuantity"),
                it.getString("averageEntryPrice"),
                nullableString(it, "averageClosePrice"),
                it.getString("realizedNetPnl"),
                it.getString("commissionPaid"),
                it.optString("swapPaid", "0"),
                it.getString("openedAt"),
                nullableString(it, "closedAt"),
                nullableString(it, "closeReason"),
                positionOrigin[it.getString("id")]?.takeIf { source -> !source.isBlank() },
            )
        }
    }
}
