/*
 * Holds a numeric axis range, min to max, with its tick values.
 */
package com.sellatia.trader.ui.client

private class Scale(val min: Double, val max: Double, val ticks: List<Double>)
