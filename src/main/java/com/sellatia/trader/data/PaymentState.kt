package com.sellatia.trader.data

/** Payment state for a plan: the USDT config and the current intent. */
data class PaymentState(
    val planCode: String,
    val usdt: UsdtConfig? = null,
    val usdtLoaded: Boolean = false,
    val usdtUnavailable: String? = null,
    val network: String? = null,
    val intent: UsdtIntent? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val requestBusy: Boolean = false,
    val requestError: String? = null,
    val requestReceipt: String? = null,
    val requestMethod: String? = null,
)
