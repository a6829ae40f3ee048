/*
 * Three levels, declared from FRESH to STALE, so ordinal comparisons follow that order.
 */
package com.sellatia.trader.data

enum class DataFreshness { FRESH, AGING, STALE }
