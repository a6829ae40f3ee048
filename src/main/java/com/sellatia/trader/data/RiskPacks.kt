/*
 * Groups the RiskPack list for one symbol with its shared price, stop pips, equity and currency;
 * selected and objective may be null.
 */
package com.sellatia.trader.data

data class RiskPacks(
    val symbol: String,
    val price: String,
    val stopPips: Int,
    val equity: String,
    val currency: String,
    val selected: String?,
    val packs: List<RiskPack>,
    val disclosure: String,
    /** Optional objective math. */
    val objective: ObjectiveMath? = null,
)
