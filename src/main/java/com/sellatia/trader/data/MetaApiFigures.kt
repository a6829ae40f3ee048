/*
 * Groups the nullable balance, equity, currency and leverage into one value with data-class
 * equality.
 */
package com.sellatia.trader.data

data class MetaApiFigures(val balance: String?, val equity: String?, val currency: String?, val leverage: Int?)
