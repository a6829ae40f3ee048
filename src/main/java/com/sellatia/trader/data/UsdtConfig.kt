package com.sellatia.trader.data

/** The USDT payment config, as [UsdtPayments.config] reads it. */
data class UsdtConfig(
    val enabled: Boolean,
    val autoVerify: Boolean,
    val networks: List<UsdtNetworkOption>,
    /** How long a payment intent stays open, or null when the server sends none. */
    val intentMinutes: Int?,
    val notice: String?,
)
