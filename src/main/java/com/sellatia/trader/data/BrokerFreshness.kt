/*
 * Records how recent broker data is, against which threshold, and on what basis.
 */
package com.sellatia.trader.data

data class BrokerFreshness(
    val classification: BrokerDataFreshness,
    val thresholdSeconds: Int,
    val ageSeconds: Int?,
    val basedOn: String
)
