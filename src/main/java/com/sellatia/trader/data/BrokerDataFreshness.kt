/*
 * Names four freshness states, separating clock skew from plain staleness or absence.
 */
package com.sellatia.trader.data

enum class BrokerDataFreshness { FRESH, STALE, CLOCK_SKEW, MISSING }
