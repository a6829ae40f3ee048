package com.sellatia.trader.data

/**
 * One payment instruction the buyer is trying to complete.
 *
 * Money fields are kept as strings so amounts are shown exactly as the API sent
 * them ("20.000000", never 20.0).
 */
data class UsdtIntent(
    val id: String,
    val planCode: String,
    val network: String,
    val chain: String,
    val address: String,
    val amountUsdt: String,
    val listPriceUsd: String?,
    val creditUsd: String?,
    /** PENDING | SUBMITTED | CONFIRMED | EXPIRED | REJECTED */
    val status: String,
    val txHash: String?,
    /** ISO-8601 instant. */
    val expiresAt: String?,
    val confirmedAt: String?,
) {
    /**
     * Status is matched case-sensitively; a status outside the five listed is neither paid,
     * waiting nor closed.
     */
    val paid: Boolean get() = status == "CONFIRMED"
    /**
     * SUBMITTED still waits: a hash was sent but not yet confirmed.
     */
    val waiting: Boolean get() = status == "PENDING" || status == "SUBMITTED"

    /** True for the two states that will never turn into a payment. */
    val closed: Boolean get() = status == "EXPIRED" || status == "REJECTED"
}
