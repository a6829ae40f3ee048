/*
 * Home summary: an all-set flag, a headline, and a text-and-tone pair for plan, MT5 and autopilot.
 */
package com.sellatia.trader.data

data class HomeStatus(
    val allSet: Boolean,
    val headline: String,
    val plan: String,
    val planTone: StatusTone,
    val mt5: String,
    val mt5Tone: StatusTone,
    val autopilot: String,
    val autopilotTone: StatusTone,
)
