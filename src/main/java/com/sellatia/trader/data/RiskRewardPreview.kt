/*
 * Groups a balance, currency, presets and selection; every field has a default, and presets starts
 * as an empty list rather than null.
 */
package com.sellatia.trader.data

data class RiskRewardPreview(
    val balance: Double? = null,
    val currency: String? = null,
    val oneR: Double? = null,
    val presets: List<RiskRewardPreset> = emptyList(),
    val selected: RiskRewardSelected? = null,
    val record: RiskRewardRecord? = null,
)
