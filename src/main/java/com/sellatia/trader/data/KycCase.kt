package com.sellatia.trader.data

/**
 * A KYC application + its documents. `editable` tells the UI whether the user can still
 * change details.
 */
data class KycCase(
    val reference: String,
    val status: String,
    val legalName: String?, val dateOfBirth: String?, val nationality: String?,
    val residenceCountry: String?, val addressLine: String?, val city: String?,
    val postalCode: String?, val idNumber: String?,
    val decisionNote: String?,
    val submittedAt: String?, val decidedAt: String?,
    val documents: List<KycDocument>,
    val editable: Boolean,
    /** What's still needed to submit. */
    val missing: List<String>,
)
