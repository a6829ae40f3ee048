package com.sellatia.trader.data

/** One home tile — its text plus whether it is shown in amber. */
data class HomeTile(val text: String, val amber: Boolean)
