/*
 * Holds one account's risk-choice screen state as an immutable value: optional risk limits and
 * package details, busy, saved and loaded flags, an error message and optional previews.
 */
package com.sellatia.trader.data

/**
 * Only accountId lacks a default, so a fresh state needs just the account, and later states can
 * come from the generated copy().
 */
data class RiskChoiceState(
    val accountId: String,
    val loaded: Boolean = false,
    val currentPct: Double? = null,
    val packageCode: String? = null,
    val profileJson: String? = null,
    val maxDailyLossPct: Double? = null,
    val maxWeeklyLossPct: Double? = null,
    val maxTradesPerDay: Int? = null,
    val busy: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
    val serverRecord: ServerRecordPreview? = null,
    val preview: com.sellatia.trader.data.RiskRewardPreview? = null,
    val planLimitHit: Boolean = false,
)
