package com.sellatia.trader.data

import org.json.JSONObject

/**
 * Pure plan-request / trial request bodies + error mapping. No network, no Android types.
 */
object PlanRequests {
    /** Plan request body — required `planCode`, the optional user note dropped when blank. */
    fun requestBody(planCode: String, note: String?): JSONObject = JSONObject().apply {
        put("planCode", planCode)
        // The note is trimmed, dropped when blank, and capped at 500 characters.
        note?.trim()?.takeIf { it.isNotEmpty() }?.let { put("note", it.take(500)) }
    }

    /**
     * The trial body (`planCode` + `accountBalanceUsd`). Returns null when the chosen plan isn't a
     * Gold plan OR the baseline balance isn't supplied / positive / finite.
     */
    fun trialBody(planCode: String, accountBalanceUsd: Double?): JSONObject? {
        // The prefix check is case-sensitive, so "gold_x" gets no trial body.
        if (!planCode.startsWith("GOLD_")) return null
        // Zero, negatives, NaN and infinities all return null.
        val balance = accountBalanceUsd?.takeIf { it > 0 && it.isFinite() } ?: return null
        return JSONObject().apply {
            put("planCode", planCode)
            put("accountBalanceUsd", balance)
        }
    }

    /** Parse the trial balance field into a positive finite number, or null when blank / non-numeric / ≤ 0. */
    fun parseBalance(text: String): Double? =
        text.replace(",", "").replace("$", "").trim().toDoubleOrNull()?.takeIf { it > 0 && it.isFinite() }

    // Request/trial failures never surface a raw HTTP code; the backend code and the
    // action-required statuses are mapped explicitly.
    fun friendly(error: Throwable): String {
        // Anything other than a backend error shows its own message, or a generic one when that is
        // null.
        val api = error as? ClientError.Backend
            ?: return error.message ?: "Something went wrong."
        val msg = api.message ?: ""
        // The account is under the plan's minimum balance. Title it and keep the backend's own
        // guidance verbatim when present.
        if (api.code == "ACCOUNT_BALANCE_TOO_LOW" || msg.contains("needs at least")) {
            // trim() drops the trailing space when the backend message is empty.
            return ("Your account balance is below this plan's minimum, so the free month can't start. " + msg).trim()
        }
        // Trial already used (backend code TRIAL_ALREADY_USED, or its 409 wording). A paid request
        // still works, so steer the user to that.
        if (api.code == "TRIAL_ALREADY_USED" || ((api.status == 409) && msg.contains("trial", ignoreCase = true))) {
            return "You have already used your free first month on this account. You can still send a request for this plan."
        }
        return msg.ifBlank { "Request failed." }
    }
}
