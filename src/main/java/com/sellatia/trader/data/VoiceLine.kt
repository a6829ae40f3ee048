package com.sellatia.trader.data

/** One turn on the transcript. */
data class VoiceLine(val fromUser: Boolean, val text: String)
