package com.sellatia.trader.core

/** A setup that was examined and declined, with the reason and its confidence. */
data class RejectedSetup(val symbol: String, val display: String, val reason: String, val confidence: Double)
