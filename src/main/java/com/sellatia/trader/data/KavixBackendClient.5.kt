package com.sellatia.trader.data

import org.json.JSONObject

class KavixBackendClient {
    suspend fun placeApprovedOrder(
        tradingAccountId: String,
        riskDecisionId: String,
        symbol: String,
        side: String,
        stopLoss: String?,
        takeProfit: String?,
    ): FilledOrder {
        val body = JSONObject()
            .put("tradingAccountId", tradingAccountId)
            .put("symbol", symbol)
            .put("side", side)
            // Market orders only.
            .put("orderType", "MARKET")
            .put("riskDecisionId", riskDecisionId)
        // A null stop loss or take profit is left out of the body rather than sent as a JSON null.
        if (stopLoss != null) body.put("stopLoss", stopLoss)
        if (takeProfit != null) body.put("takeProfit", takeProfit)
        // POST /execution/orders returns { order, fills } — not a flat order.
        val response = (send("POST", "/execution/orders", body.toString(), retryable = true) as JSONObject)
        // getJSONObject throws JSONException when "order" is missing, so a flat order response
        // fails here.
        val order = response.getJSONObject("order")
        // Commission is read from the first fill only, so with no fills it is null. Later fills
        // are not summed.
        val fills = response.optJSONArray("fills").objects()
        return FilledOrder(
            id = order.getString("id"),
            positionId = order.nullableString("positionId"),
            status = order.getString("status"),
            symbol = order.getString("symbol"),
            side = order.getString("side"),
            filledQuantity = order.optString("filledQuantity", "0"),
            averageFillPrice = order.nullableString("averageFillPrice"),
            stopLoss = order.nullableString("stopLoss"),
            takeProfit = order.nullableString("takeProfit"),
            commission = fills.firstOrNull()?.nullableString("commission"),
        )
    }

    suspend fun closePosition(positionId: String, reason: String = "Trader closed the position from Android") {
        send(
            "POST",
            "/execution/positions/$positionId/close",
            JSONObject().put("reason", reason).toString(),
            retryable = true,
        )
    }

    suspend fun partialClose(
        positionId: String,
        quantityLots: String,
        reason: String = "Trader partially closed the position from Android",
    ) {
        val body = JSONObject().put("quantityLots", quantityLots).put("reason", reason)
        send(
            "POST",
            "/execution/positions/$positionId/partial-close",
            body.toString(),
            retryable = true,
        )
    }

    suspend fun updateProtection(positionId: String, stopLoss: String?, takeProfit: String?) {
        val body = JSONObject().put("reason", "Trader updated position protection from Android")
        // Only the protection levels that were given are sent. A null argument leaves that key out
        // of the patch.
        if (stopLoss != null) body.put("stopLoss", stopLoss)
        if (takeProfit != null) body.put("takeProfit", takeProfit)
        send("PATCH", "/execution/positions/$positionId/protection", body.toString(), retryable = true)
    }

    /**
     * Asks the backend to process pending market events for the given trading account.
     */
    suspend fun processMarketEvents(tradingAccountId: String) {
        send(
            method = "POST",
            path = "/execution/process",
            body = JSONObject().put("tradingAccountId", tradingAccountId).toString(),
            retryable = true,
        )
    }

    /** Catalog of subscription plans. */
    suspend fun subscriptionCatalog(): SubscriptionCatalog =
        PlanParsing.catalog(send("GET", "/subscriptions/plans", requiresAuth = false) as JSONObject)

    /**
     * Each call fetches the whole catalog again and keeps only its plans.
     */
    suspend fun subscriptionPlans(): List<SubscriptionPlan> = subscriptionCatalog().plans

    /** The account's current plan + access. */
    suspend fun currentSubscription(): CurrentSubscription =
        PlanParsing.current(send("GET", "/subscriptions/me") as JSONObject)

    /**
     * SELF-SERVE plan request. POSTs the plan code with an optional note. Distinct from
     * [startTrial].
     */
    suspend fun requestPlan(planCode: String, note: String? = null): PlanRequestReceipt {
        val body = send(
            "POST",
            "/subscriptions/request",
            PlanRequests.requestBody(planCode, note).toString(),
            retryable = true,
        ) as JSONObject
        // Fall back to default wording so the confirmation never renders blank.
        return PlanRequestReceipt(
            requested = body.nullableString("requested") ?: planCode,
            status = body.nullableString("status") ?: "RECEIVED",
            note = body.nullableString("note")
                ?: "KAVIX will contact you to activate this plan. No payment was taken.",
        )
    }

    /**
     * Start the free trial server-side. Fails locally when no valid trial body can be built
     * from the given balance.
     */
    suspend fun startTrial(planCode: String, accountBalanceUsd: Double): TrialReceipt {
        // A null trial body fails before any request is sent, so an invalid balance never reaches
        // the backend.
        val body = PlanRequests.trialBody(planCode, accountBalanceUsd)
            ?: throw ClientError.Backend(
                message = "Enter your MT5 account balance in USD to start the free month.",
                code = "INVALID_TRIAL_REQUEST",
            )
        val response = send("POST", "/subscriptions/trial", body.toString(), retryable = true) as JSONObject
        val subscription = response.optJSONObject("subscription")
        // When the response has no subscription or plan code, the requested planCode is reported
        // instead.
        val returnedPlanCode = subscription?.optJSONObject("plan")?.nullableString("code") ?: planCode
        return TrialReceipt(
            planCode = returnedPlanCode,
            status = subscription?.nullableString("status"),
            trialEndsAt = response.nullableString("trialEndsAt"),
            amountCharged = if (response.has("amountCharged") && !response.isNull("amountCharged")) {
                response.get("amountCharged").toString()
            } else {
                null
            },
        )
    }

    suspend fun aiStatus(): Pair<Boolean, Boolean> {
        val status = send("GET", "/ai/status", requiresAuth = false) as JSONObject
        // The pair is (healthy, executionEnabled). A missing key counts as false.
        return status.optBoolean("healthy", false) to status.optBoolean("executionEnabled", false)
    }

    suspend fun aiAnalysis(symbol: String, timeframe: String): JSONObject {
        val envelope = send(
            "GET",
            "/ai/analysis/${symbol.uppercase()}?timeframe=$timeframe",
            requiresAuth = false,
        ) as JSONObject
        // getJSONObject throws JSONException when the envelope has no "analysis" object.
        return envelope.getJSONObject("analysis")
    }

}

/**
 * A filled order as returned by POST /execution/orders ({ order, fills }). [positionId] may be
 * null. Every price/quantity is kept as a decimal string.
 */
data class FilledOrder(
    val id: String,
    val positionId: String?,
    val status: String,
    val symbol: String,
    val side: String,
    val filledQuantity: String,
    val averageFillPrice: String?,
    val stopLoss: String?,
    val takeProfit: String?,
    val commission: String?,
)
