package com.sellatia.trader.data

/** A wallet ledger transaction — one row of the transaction-history feed. */
data class LedgerTransactionRow(
    val id: String,
    val type: String,
    val status: String,
    val currency: String,
    val amount: String,
    val reason: String,
    val reference: String?,
    val createdAt: String,
)
