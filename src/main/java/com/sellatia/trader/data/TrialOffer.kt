package com.sellatia.trader.data

import org.json.JSONObject

/**
 * Pure trial-offer gating: decides whether a trial is offered.
 *
 * The flag is explicit, never derived from the current subscription's status.
 * Absent flag = no offer.
 */
object TrialOffer {

    /**
     * Best-effort trial flag from a plan catalog body, or null when absent.
     * Reads only explicitly-named trial booleans (top-level `trialsEnabled`/`trialEnabled`/
     * `trialAvailable`, or `enabled`/`available` inside `trial`/`trials`).
     */
    fun flag(body: JSONObject?): Boolean? {
        body ?: return null
        // The first key present decides, even when false, so top-level keys outrank nested ones.
        for (key in listOf("trialsEnabled", "trialEnabled", "trialAvailable")) {
            optBoolOrNull(body, key)?.let { return it }
        }
        for (nest in listOf("trial", "trials")) {
            val o = body.optJSONObject(nest) ?: continue
            for (key in listOf("enabled", "available")) {
                optBoolOrNull(o, key)?.let { return it }
            }
        }
        return null
    }

    /**
     * True only when [catalogFlag] is true or [sub] carries its own trials-enabled flag as
     * true. Suppressed when [sub]'s own trials-enabled flag is false, once a trial has been
     * used ([CurrentSubscription.trialUsed]), or while the current subscription is already
     * active or trialing.
     */
    fun offered(catalogFlag: Boolean?, sub: CurrentSubscription?): Boolean {
        val flagOn = (catalogFlag == true) || (sub?.trialsEnabled == true)
        // An explicit false on the subscription vetoes the offer even when the catalog says true;
        // a null flag leaves it to the catalog.
        if (sub != null && sub.trialsEnabled == false) return false
        return when {
            !flagOn -> false
            // With no subscription, a true catalog flag alone offers the trial.
            sub?.trialUsed == true -> false
            sub?.isActiveOrTrial == true -> false
            else -> true
        }
    }
}
