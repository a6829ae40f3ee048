package com.sellatia.trader.data

/**
 * Non-secret receipt data from a successful trial activation — plan code, status,
 * trial end date, and charged amount.
 */
data class TrialReceipt(
    val planCode: String,
    val status: String?,
    val trialEndsAt: String?,
    val amountCharged: String?,
)
