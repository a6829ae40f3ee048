/*
 * Turns plan-catalog and current-subscription JSON bodies that have already been fetched into
 * plain data objects, with no network access. catalog runs each plan row through plan, which hands
 * featureEntitlements to entitlements and any nested goldPlan block to gold. current reads the
 * subscription, billing, trial, access and accounts blocks side by side, preferring nested values
 * and falling back to alternate keys. Absent optional fields become null, empty or a stated
 * default, but a plan row without `code` makes getString throw, which aborts the whole parse.
 */
package com.sellatia.trader.data

import org.json.JSONObject

// Lenient parsers for the plan / subscription endpoints, kept pure (they take the
// already-fetched JSONObject).
internal object PlanParsing {
    /**
     * Inactive plans are dropped, then the rest are sorted by sortOrder with missing values last
     * and the server's index breaking ties. For example, A(2), B(none), C(1), D(2) become C, A, D,
     * B.
     */
    fun catalog(body: JSONObject): SubscriptionCatalog {
        // Every row goes through plan, so a single row lacking `code` fails the whole catalog
        // rather than just that row.
        val plans = objectsOrEmpty(body.optJSONArray("plans")).map { plan(it) }
        val ordered = plans.withIndex()
            .filter { it.value.active }
            .sortedWith(compareBy({ it.value.sortOrder ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
        return SubscriptionCatalog(
            plans = ordered,
            disclosure = optStringOrNull(body, "disclosure"),
            trialsEnabled = TrialOffer.flag(body)
        )
    }

    /**
     * `name` falls back to `code`, and `currency` defaults to USD. monthlyPrice keeps the JSON
     * value's text form (9.99 becomes "9.99") and is empty when absent or null. `active` counts as
     * true unless the server sends a non-null value that reads false.
     */
    fun plan(row: JSONObject): SubscriptionPlan = SubscriptionPlan(
        code = row.getString("code"),
        name = optStringOrNull(row, "name") ?: row.getString("code"),
        tagline = optStringOrNull(row, "tagline").orEmpty(),
        monthlyPrice = if (row.has("monthlyPrice") && !row.isNull("monthlyPrice")) row.get("monthlyPrice").toString() else "",
        currency = optStringOrNull(row, "currency") ?: "USD",
        badge = optStringOrNull(row, "badge"),
        audience = optStringOrNull(row, "audience").orEmpty(),
        suggestedRiskStyle = optStringOrNull(row, "suggestedRiskStyle").orEmpty(),
        features = stringsOrEmpty(row.optJSONArray("features")),
        sortOrder = optIntOrNull(row, "sortOrder"),
        active = if (row.has("active") && !row.isNull("active")) row.optBoolean("active", true) else true,
        entitlements = entitlements(row.optJSONObject("featureEntitlements"))
    )

    /**
     * Lenient sub-parser for a plan's `featureEntitlements`. A field absent (or an explicit null)
     * server-side stays null here. `goldPlan` is null unless the server sent it.
     */
    fun entitlements(row: JSONObject?): PlanEntitlements {
        // A missing block yields PlanEntitlements with its constructor defaults instead of null.
        if (row == null) return PlanEntitlements()
        return PlanEntitlements(
            aiInsights = optStringOrNull(row, "aiInsights"),
            automation = optStringOrNull(row, "automation"),
            riskPackage = optStringOrNull(row, "riskPackage"),
            supportLevel = optStringOrNull(row, "supportLevel"),
            marketScanDepth = optStringOrNull(row, "marketScanDepth"),
            maxTradesPerDay = optIntOrNull(row, "maxTradesPerDay"),
            maxRiskPerTradePct = optDoubleOrNull(row, "maxRiskPerTradePct"),
            instrumentAccess = stringsOrEmpty(row.optJSONArray("instrumentAccess")),
            multiTimeframe = optBoolOrNull(row, "multiTimeframe"),
            advancedReports = optBoolOrNull(row, "advancedReports"),
            prioritySupport = optBoolOrNull(row, "prioritySupport"),
            customAIProfile = optBoolOrNull(row, "customAIProfile"),
            dedicatedOnboarding = optBoolOrNull(row, "dedicatedOnboarding"),
            automatedExecution = optBoolOrNull(row, "automatedExecution"),
            goldPlan = row.optJSONObject("goldPlan")?.let(::gold),
            maxMt5Accounts = optIntOrNull(row, "maxMt5Accounts")
        )
    }

    /**
     * riskModePct keeps only the keys for which optDoubleOrNull returns a number, so any other
     * entry is dropped from the map rather than failing the parse.
     */
    fun gold(row: JSONObject): GoldPlanRules = GoldPlanRules(
        instrument = optStringOrNull(row, "instrument"),
        lotMode = optStringOrNull(row, "lotMode"),
        fixedLotSize = optDoubleOrNull(row, "fixedLotSize"),
        timeframes = stringsOrEmpty(row.optJSONArray("timeframes")),
        riskModes = stringsOrEmpty(row.optJSONArray("riskModes")),
        riskModePct = row.optJSONObject("riskModePct")?.let { obj ->
            obj.keys().asSequence().mapNotNull { key ->
                optDoubleOrNull(obj, key)?.let { key to it }
            }.toMap()
        } ?: emptyMap(),
        dailyLossStopPct = optDoubleOrNull(row, "dailyLossStopPct"),
        stopAfterConsecutiveLosses = optIntOrNull(row, "stopAfterConsecutiveLosses"),
        minAccountBalanceUsd = optDoubleOrNull(row, "minAccountBalanceUsd"),
        suggestedAccountBalanceUsd = optDoubleOrNull(row, "suggestedAccountBalanceUsd"),
        profitLockAtBreakeven = optBoolOrNull(row, "profitLockAtBreakeven"),
        includesSwingRules = optBoolOrNull(row, "includesSwingRules")
    )

    /**
     * Builds the user's current plan state from several sibling blocks, where each field prefers
     * the nested source and falls back to an alternate key.
     */
    fun current(body: JSONObject): CurrentSubscription {
        val sub = body.optJSONObject("subscription")
        // The plan object sits inside `subscription`, so it is null whenever `subscription` is
        // absent.
        val plan = sub?.optJSONObject("plan")
        // Without a `billing` block, billingAvailable is false and the note is empty.
        val billing = body.optJSONObject("billing")
        // trialEndsAt prefers this block over the subscription's own value, while trialDaysLeft
        // comes only from here.
        val trial = body.optJSONObject("trial")
        // The governance numbers (maxRiskPerTradePct / riskPackage) live in the nested
        // `access.entitlements` block.
        val access = body.optJSONObject("access")
            ?.optJSONObject("entitlements")
        // Each request's plan code comes from afterState.requestedPlan, falling back to the row's
        // own planCode.
        val requests = objectsOrEmpty(body.optJSONArray("requests")).map { r ->
            val after = r.optJSONObject("afterState")
            PlanRequestRecord(
                planCode = after?.let { optStringOrNull(it, "requestedPlan") } ?: optStringOrNull(r, "planCode"),
                createdAt = optStringOrNull(r, "createdAt")
            )
        }
        // `status` is an open string, read verbatim and never coerced to an enum.
        return CurrentSubscription(
            planCode = plan?.let { optStringOrNull(it, "code") } ?: sub?.let { optStringOrNull(it, "planCode") },
            planName = plan?.let { optStringOrNull(it, "name") } ?: sub?.let { optStringOrNull(it, "planName") },
            status = sub?.let { optStringOrNull(it, "status") },
            billingAvailable = billing?.optBoolean("available", false) ?: false,
            note = billing?.let { optStringOrNull(it, "note") }.orEmpty(),
            updatedAt = sub?.let { optStringOrNull(it, "updatedAt") },
            trialEndsAt = trial?.let { optStringOrNull(it, "trialEndsAt") } ?: sub?.let { optStringOrNull(it, "trialEndsAt") },
            // Days left comes from the backend's `trial` block; null when the block is absent.
            trialDaysLeft = trial?.let { optIntOrNull(it, "trialDaysLeft") },
            trialUsed = sub?.optBoolean("trialUsed", false) ?: false,
            // `accounts.accountsAllowed`, falling back to the root.
            accountsAllowed = body.optJSONObject("accounts")?.let { optIntOrNull(it, "accountsAllowed") }
                ?: optIntOrNull(body, "accountsAllowed"),
            // `accounts.accountsUsed`, falling back to the root.
            accountsUsed = body.optJSONObject("accounts")?.let { optIntOrNull(it, "accountsUsed") }
                ?: optIntOrNull(body, "accountsUsed"),
            requests = requests,
            maxRiskPerTradePct = access?.let { optDoubleOrNull(it, "maxRiskPerTradePct") },
            trialsEnabled = TrialOffer.flag(body),
            entitledRiskPackage = access?.let { optStringOrNull(it, "riskPackage") }
        )
    }
}
