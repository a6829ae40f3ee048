package com.sellatia.trader.data

/* MT5 price split into parts for rendering. */
data class Mt5PriceParts(
    /** Leading part of the price. */
    val head: String,
    /** Last two whole digits before the raised digit. */
    val big: String,
    /** Trailing fractional-pip digit, or empty. */
    val raised: String,
)
