/*
 * Pairs a running cumulative total with an optional, unparsed time string.
 */
package com.sellatia.trader.data

data class CurvePoint(val at: String?, val cumulative: Double)
