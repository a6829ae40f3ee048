package com.sellatia.trader.data

/** One uploaded KYC document with its review state. */
data class KycDocument(
    val id: String, val type: String, val status: String,
    val fileName: String, val contentType: String, val sizeBytes: Long,
    val reviewNote: String?, val uploadedAt: String,
)
