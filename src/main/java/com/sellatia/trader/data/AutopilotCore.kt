package com.sellatia.trader.data

/**
 * Read on whether the autopilot core is active, with a headline and detail text.
 *
 * [on] is true when the tone is [CoreTone.ON].
 */
data class AutopilotCore(
    val tone: CoreTone,
    val headline: String,
    val detail: String,
) { val on get() = tone == CoreTone.ON }
