/*
 * Carries one broker status snapshot: state and message texts, liveness, data age and trading
 * permission.
 */
package com.sellatia.trader.data

data class BrokerHealth(
    val state: String,
    val headline: String,
    val detail: String,
    val action: String?,
    val live: Boolean,
    val figuresOutOfDate: Boolean,
    val ageSeconds: Int?,
    val credentialCanTrade: Boolean,
    val accessNote: String,
)
