package com.sellatia.trader.data

/** Support chat and voice quota, with what is left of each. */
data class SupportLimits(
    val paid: Boolean,
    val planCode: String?,
    val chatLimit: Int,
    val chatUsed: Int,
    val voiceEnabled: Boolean,
    val voiceLimit: Int,
    val voiceUsed: Int
) {
    /**
     * Clamped at zero, so 12 used of a limit of 10 gives 0, not -2.
     */
    val chatLeft: Int get() = (chatLimit - chatUsed).coerceAtLeast(0)
    val voiceLeft: Int get() = (voiceLimit - voiceUsed).coerceAtLeast(0)
    /**
     * This is false when voice is off, even with quota left.
     */
    val naturalVoiceAvailable: Boolean get() = voiceEnabled && voiceUsed < voiceLimit
}
